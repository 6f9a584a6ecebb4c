/*
 * Carries an incoming video message. Gson fills the video URL, thumbnail URL and dimensions.
 * getChatMessage wraps them in a VIDEO MediaEntity inside an OTHER_VIDEO Message stamped with the
 * current time. The notification text is the video_message string.
 */
package kr.pelvara.common.fcm.dto;

import java.util.Date;
import java.util.Objects;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.common.Common;
import kr.pelvara.common.photo.MediaEntity;

public final class VideoMessageFcmDto extends AbstractFcmDto {
    private String videoFullUrl;
    private String videoThumbFullUrl;

    @Override
    public Message getChatMessage() {
        Message.MessageType messageType = Message.MessageType.OTHER_VIDEO;
        String fullUrl = this.videoFullUrl;
        // Only the video URL is required; a missing one throws NullPointerException here.
        Objects.requireNonNull(fullUrl);
        // The thumbnail URL is not checked, so a payload without it gives MediaEntity a null
        // thumbnail.
        String thumbFullUrl = this.videoThumbFullUrl;
        MediaEntity.MediaType mediaType = MediaEntity.MediaType.VIDEO;
        Integer width = this.width;
        Integer height = this.height;
        MediaEntity mediaEntity = new MediaEntity(null, fullUrl,
                thumbFullUrl, null,
                null, null,
                null, mediaType,
                width,
                height, 121, null);
        Date date = new Date();
        Message message = new Message(null, messageType,
                mediaEntity, date, false,
                false, false, null, 0L,
                null, 1009, null);
        return message;
    }

    @Override
    protected String getNotificationMessage() {
        return Common.getString(R.string.video_message);
    }

    private Integer height;
    private Integer width;

}
