/*
 * Carries an incoming voice-call invitation. getChatMessage puts the payload's room name into an
 * OTHER_VOICE_TALK Message stamped with the current time, without a null check. The notification
 * text is the voicetalk string.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;

public final class VoiceTalkMessageFcmDto extends AbstractFcmDto {
    private String twilioRoomName;

    @Override
    public Message getChatMessage() {
        String roomName = this.twilioRoomName;
        Message.MessageType messageType = Message.MessageType.OTHER_VOICE_TALK;
        Date date = new Date();
        Message message = new Message(null, messageType, null, date, false,
                false, false, null, 0L
                , roomName, 501, null);
        return message;
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.voicetalk);
    }

}
