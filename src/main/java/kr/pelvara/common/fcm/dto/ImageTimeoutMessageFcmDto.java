/*
 * Carries a photo that is meant to expire. It is built like an ordinary image message, but it uses
 * the OTHER_IMAGE_TIME_OUT type and also passes the payload's timeout into the Message. The
 * notification text is the same image_message string as for plain images.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.photo.MediaEntity;

public final class ImageTimeoutMessageFcmDto extends AbstractFcmDto {
    private String imageFullUrl;

    @Override
    public Message getChatMessage() {
        Message.MessageType messageType = Message.MessageType.OTHER_IMAGE_TIME_OUT;
        String fullUrl = this.imageFullUrl;
        // A payload without imageFullUrl throws NullPointerException here, before any Message is
        // built.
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
        // The timeout is copied from the payload without checks and becomes the Message's eighth
        // argument.
        Long timeout = this.timeout;
        Date date = new Date();
        Message message = new Message(null, messageType,
                mediaEntity, date, false,
                false, false, timeout, 0L,
                null, 881, null);
        return message;
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.image_message);
    }

    /**
     * The timeout is boxed, so an absent value reaches Message as null rather than 0.
     */
    private Long timeout;

    private Integer height;
    private Integer width;

}
