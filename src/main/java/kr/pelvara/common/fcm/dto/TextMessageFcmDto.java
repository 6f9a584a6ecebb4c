/*
 * Turns a partner's text push into an incoming chat entry and offers the same text as the
 * notification.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;

import kr.pelvara.common.chatting.Message;

/**
 * Text from the partner, turned into an OTHER_TEXT chat entry.
 */
public final class TextMessageFcmDto extends AbstractFcmDto {
    private String message;

    @Override
    public Message getChatMessage() {
        // The date is when the device builds the entry, not when the partner sent it.
        return new Message(message, Message.MessageType.OTHER_TEXT, null, new Date(), false, false, false, null, 0L, null, 1012, null);
    }

    @Override
    protected String getNotificationMessage() {
        return message;
    }
}
