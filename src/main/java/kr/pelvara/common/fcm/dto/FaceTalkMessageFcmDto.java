/*
 * Carries an incoming video-call invitation whose payload field is the room name. getChatMessage
 * places the name in an OTHER_FACE_TALK Message unchecked, so an absent name passes through as
 * null. The notification text is the facetalk string.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;

public final class FaceTalkMessageFcmDto extends AbstractFcmDto {
    private String twilioRoomName;

    @Override
    public Message getChatMessage() {
        return new Message(null, Message.MessageType.OTHER_FACE_TALK, null, new Date(), false,
                false, false, null, 0L,
                twilioRoomName, 501, null);
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.facetalk);
    }

}
