/*
 * Carries an incoming voice-recording message. Gson fills audioFullUrl from the payload, and
 * getChatMessage wraps it in a MediaEntity inside an OTHER_AUDIO Message stamped with the current
 * time. The notification text is the voice_message string.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.photo.MediaEntity;

public final class AudioMessageFcmDto extends AbstractFcmDto {
    private String audioFullUrl;

    @Override
    public Message getChatMessage() {
        Date date = new Date();
        Message.MessageType messageType = Message.MessageType.OTHER_AUDIO;
        String fullUrl = this.audioFullUrl;
        // A payload without audioFullUrl throws NullPointerException here instead of producing a
        // message with no media.
        Objects.requireNonNull(fullUrl);
        MediaEntity mediaEntity = new MediaEntity(null, fullUrl, null,  null, null, null,  null, null, null, null,   1021, null);
        Message message = new Message(null, messageType, mediaEntity, date,  false, false, false, null, 0L, null, 1009, null);
        return message;
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.voice_message);
    }
}
