package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.entity.dao.MessageDao;
import kr.pelvara.common.fcm.FcmType;
import kr.pelvara.common.util.ChatNotifier;

/**
 * A push as Gson reads it. fromToken is the push token of the user it came from.
 */
public abstract class AbstractFcmDto implements Serializable {
    public static final String EXTRA_DTO = "key.fcm.dto";
    public static final String EXTRA_MESSAGE = "key.fcm.message";

    private String fromToken;
    private Long roomId;

    public String getFromToken() {
        return fromToken;
    }

    /**
     * The friend room the push belongs to; null for the random chat.
     */
    public Long getRoomId() {
        return roomId;
    }

    /**
     * Stores a friend room's message in its history, sends the intent, whose action is the push
     * type, as a local broadcast carrying this DTO and its chat message, and notifies the push
     * when no chat screen is in front.
     */
    public void handle(Context context, Intent intent) {
        Message message = getChatMessage();
        if (roomId != null && FcmType.valueOf(intent.getAction()).isTalkType()) {
            MessageDao.INSTANCE.save(message, roomId);
        }
        intent.putExtra(EXTRA_DTO, this);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        String notification = getNotificationMessage();
        if (notification != null) {
            ChatNotifier.INSTANCE.show(context, notification);
        }
    }

    public Message getChatMessage() {
        return null;
    }

    protected String getNotificationMessage() {
        return null;
    }
}
