package kr.pelvara.common.fcm.dto;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

/**
 * A notice from the service, shown as a system line.
 */
public final class NoticeFcmDto extends AbstractFcmDto {
    private String message;

    @Override
    public Message getChatMessage() {
        return new Message(message, Message.MessageType.SYSTEM, null, new Date(), false, false, false, null, 0L, null, 1012, null);
    }
}
