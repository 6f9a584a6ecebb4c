/*
 * A typing indicator whose payload text is exposed through getMessage. getChatMessage returns a
 * Message with no text, media or date.
 */
package kr.pelvara.common.fcm.dto;

import kr.pelvara.common.chatting.Message;

public final class TypingFcmDto extends AbstractFcmDto {

    @Override
    public Message getChatMessage() {
        Message message = new Message(null,
                Message.MessageType.DISCONNECT, null, null, false, false, false, null, 0L, null, 1021, null);
        return message;
    }

    private String message;

    public final String getMessage() {
        return this.message;
    }
}
