/*
 * Success callback for the add-room request made by FriendAdder. It shows a completion toast, then
 * posts the point value returned by the request as a PointChangedEvent so that EventBus listeners
 * can refresh.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangedEvent;

final class AddRoomHandler extends Lambda implements Function1 {
    final Context context;

    AddRoomHandler(Context context) {
        super(1);
        this.context = context;
    }

    @Override
    public Object invoke(Object object) {
        this.onRoomAdded(((Number)object).intValue());
        return Unit.INSTANCE;
    }

    public final void onRoomAdded(int points) {
        Toast.makeText(this.context, R.string.add_room_completed, Toast.LENGTH_LONG).show();
        EventBus.getInstance().post(new PointChangedEvent(points));
    }
}
