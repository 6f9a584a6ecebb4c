/*
 * Adds a friend's chat room in two stages. addRoom first decides whether the add may go ahead
 * without asking, and addRoomById sends the add request with AddRoomHandler reporting success. The
 * Boolean from the decision chain goes to AddFriendHandler, which either adds at once or asks for
 * confirmation.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.rxjava3.core.Observable;
import kr.pelvara.common.R;
import kr.pelvara.common.room.RoomCountDto;

public final class FriendAdder {
    public static final FriendAdder INSTANCE = new FriendAdder();

    private FriendAdder() {
    }

    private final void addRoomById(Context context, long userId) {
        RxExtensions.processWithProgress$default(ApiClient.getService().addRoom(Long.valueOf(userId)), context, new AddRoomHandler(context), null, 4, null);
    }

    public static final void addRoomByIdFrom(FriendAdder adder, Context context, long userId) {
        adder.addRoomById(context, userId);
    }

    public final void addRoom(Context context, Long value) {
        if (value == null) {
            Toast.makeText(context, R.string.no_exist_stranger, Toast.LENGTH_LONG).show();
            return;
        }
        Observable<RoomCountDto> roomCountObservable = ApiClient.getService().getRoomCount();
        // Example: a count of 2 becomes true and skips the user lookup, while a count of 5 becomes
        // false and is replaced by the user's premium flag.
        Observable addRoomObservable = roomCountObservable.map(new FunctionWrapper(RoomCountProperty.INSTANCE)).map(RoomLimitFilter.INSTANCE).flatMap(PremiumGate.INSTANCE);
        RxExtensions.processWithProgress$default(addRoomObservable, context, new AddFriendHandler(context, value), null, 4, null);
    }

}
