/*
 * Signals that the chat partner left. handle posts a DisconnectEvent on the shared EventBus before
 * the base handling runs. getChatMessage yields a SYSTEM line with the stranger_out text, stamped
 * with the current time.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.DisconnectEvent;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;

public final class DisconnectFcmDto extends AbstractFcmDto {

    @Override
    public Message getChatMessage() {
        Message message = new Message(Common.getString(R.string.stranger_out), Message.MessageType.SYSTEM, null, new Date(), false, false, false, null,0L, null,1012, null);
        return message;
    }

    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new DisconnectEvent());
        super.handle(context, intent);
    }

}
