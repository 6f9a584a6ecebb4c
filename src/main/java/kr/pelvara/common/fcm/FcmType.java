/*
 * Parses push payloads and dispatches them by message type. Each constant pairs a type with the
 * DTO class its JSON is read into, plus a flag for chat-content types. A caller takes a constant
 * and passes the raw JSON to handle. handle deserializes the JSON into that constant's class with
 * Gson, then calls the DTO's own handle with a fresh Intent.
 */
package kr.pelvara.common.fcm;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import kr.pelvara.common.fcm.dto.AbstractFcmDto;
import kr.pelvara.common.fcm.dto.AudioMessageFcmDto;
import kr.pelvara.common.fcm.dto.ChatRoomAllowFcmDto;
import kr.pelvara.common.fcm.dto.ConnectFcmDto;
import kr.pelvara.common.fcm.dto.DisconnectFcmDto;
import kr.pelvara.common.fcm.dto.FaceTalkMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageMessageFcmDto;
import kr.pelvara.common.fcm.dto.ImageTimeoutMessageFcmDto;
import kr.pelvara.common.fcm.dto.NoticeFcmDto;
import kr.pelvara.common.fcm.dto.PointUpdateFcmDto;
import kr.pelvara.common.fcm.dto.PremiumFcmDto;
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto;
import kr.pelvara.common.fcm.dto.TextMessageFcmDto;
import kr.pelvara.common.fcm.dto.TypingFcmDto;
import kr.pelvara.common.fcm.dto.VideoMessageFcmDto;
import kr.pelvara.common.fcm.dto.VoiceTalkMessageFcmDto;

/**
 * The constant names also serve as intent action strings in handle, so renaming a constant changes
 * the action that receivers see.
 */
public enum FcmType {
    CONNECT(ConnectFcmDto.class, false),
    DISCONNECT(DisconnectFcmDto.class, false),
    MESSAGE(TextMessageFcmDto.class, true),
    IMAGE_MESSAGE(ImageMessageFcmDto.class,  true),
    AUDIO_MESSAGE(AudioMessageFcmDto.class,  true),
    VIDEO_MESSAGE(VideoMessageFcmDto.class, true),
    FACETALK_MESSAGE(FaceTalkMessageFcmDto.class, true),
    VOICETALK_MESSAGE(VoiceTalkMessageFcmDto.class, true),
    TYPING(TypingFcmDto.class, false),
    IMAGE_TIMEOUT_MESSAGE(ImageTimeoutMessageFcmDto.class, true),
    READ_MESSAGE(ReadMessageFcmDto.class, false),
    NOTICE(NoticeFcmDto.class, false),
    ROOM_ALLOW(ChatRoomAllowFcmDto.class, false),
    PREMIUM(PremiumFcmDto.class, false),
    POINT_CHANGE(PointUpdateFcmDto.class, false);

    /**
     * This is the concrete class Gson instantiates. Every constant passes a non-null class, so the
     * null check in handle never rejects a constant; only empty JSON stops it.
     */
    private final Class<? extends AbstractFcmDto> typeClass;

    public final Class<? extends AbstractFcmDto> getTypeClass() {
        return this.typeClass;
    }

    /**
     * True for the seven chat-content types: MESSAGE, IMAGE_MESSAGE, AUDIO_MESSAGE, VIDEO_MESSAGE,
     * FACETALK_MESSAGE, VOICETALK_MESSAGE and IMAGE_TIMEOUT_MESSAGE. False for the other eight.
     */
    private final boolean isTalkType;

    public final boolean isTalkType() {
        return this.isTalkType;
    }

    FcmType(Class<? extends AbstractFcmDto> typeClass, boolean isTalkType) {
        this.typeClass = typeClass;
        this.isTalkType = isTalkType;
    }

    /**
     * json must be non-null, since length() is called on it. An empty string returns null without
     * parsing. A JSON literal null makes Gson return null, which skips dispatch. For example,
     * NOTICE with an object payload returns a NoticeFcmDto that has already been handled.
     */
    public final AbstractFcmDto handle(Context context, String json) {
        AbstractFcmDto dto = null;
        if(this.typeClass != null && json.length() != 0) {
            // Gson fills the fields of the concrete subclass. A new Gson is built on every call.
            dto = new Gson().fromJson(json, this.typeClass);
            if(dto != null) {
                // the enum constant's name is used as the intent action
                dto.handle(context, new Intent(name()));
            }
        }
        return dto;
    }
}
