/*
 * Carries an incoming photo message. Gson fills the URL and dimensions from the payload.
 * getChatMessage wraps them in an IMAGE MediaEntity inside an OTHER_IMAGE Message stamped with the
 * current time, and the notification text is the image_message string.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.photo.MediaEntity;

public final class ImageMessageFcmDto extends AbstractFcmDto {
    private String imageFullUrl;

    @Override
    public Message getChatMessage() {
        Message.MessageType messageType = Message.MessageType.OTHER_IMAGE;
        String fullUrl = this.imageFullUrl;
        // A payload without imageFullUrl throws NullPointerException here; the dimensions are not
        // checked.
        Objects.requireNonNull(fullUrl);
        Integer width = this.width;
        MediaEntity.MediaType mediaType = MediaEntity.MediaType.IMAGE;
        Integer height = this.height;
        MediaEntity mediaEntity = new MediaEntity(null, fullUrl,
                null, null,
                null, null,
                null, mediaType,
                width,
                height, 125, null);
        Date date = new Date();
        Message message = new Message(null, messageType,
                mediaEntity, date, false,
                false, false, null, 0L,
                null, 1009, null);
        return message;
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.image_message);
    }

    /**
     * The dimensions are boxed, so a payload without them leaves them null instead of 0, and
     * MediaEntity receives that null as is.
     */
    private Integer height;
    private Integer width;

}
