/*
 * Callback for the Boolean produced by FriendAdder.addRoom's room-count and premium chain, which
 * decides how the friend is added. A true result adds the room at once through FriendAdder. A
 * false result shows a confirmation dialog: the room is added only when the positive button is
 * tapped, and the negative button just closes the dialog.
 */
package kr.pelvara.common.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kr.pelvara.common.R;

final class AddFriendHandler extends Lambda implements Function1 {
    final Context context;
    /**
     * Never null here, because FriendAdder.addRoom returns before constructing this handler when
     * the id is null; the id is unboxed on each add.
     */
    final Long userId;

    AddFriendHandler(Context context, Long userId) {
        super(1);
        this.context = context;
        this.userId = userId;
    }

    @Override
    public Object invoke(Object object) {
        this.onCheckResult((Boolean)object);
        return Unit.INSTANCE;
    }

    public final void onCheckResult(Boolean canAddFreely) {
        if (canAddFreely.booleanValue()) {
            FriendAdder.addRoomByIdFrom(FriendAdder.INSTANCE, this.context, this.userId.longValue());
        } else {
            // Adding costs points, so ask the user first.
            new AlertDialog.Builder(this.context).setTitle(R.string.add_friend).setMessage(R.string.consume_30p).setPositiveButton(R.string.add_friend, new DialogInterface.OnClickListener(){

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    FriendAdder.addRoomByIdFrom(FriendAdder.INSTANCE, AddFriendHandler.this.context, AddFriendHandler.this.userId.longValue());
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }
}
