package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

import kr.pelvara.common.chatting.Message;

/**
 * A push as Gson reads it. fromToken is the push token of the user it came from.
 */
public abstract class AbstractFcmDto implements Serializable {
    public static final String EXTRA_DTO = "key.fcm.dto";
    public static final String EXTRA_MESSAGE = "key.fcm.message";

    private String fromToken;

    public String getFromToken() {
        return fromToken;
    }

    /**
     * Sends the intent, whose action is the push type, as a local broadcast carrying this DTO and
     * its chat message.
     */
    public void handle(Context context, Intent intent) {
        intent.putExtra(EXTRA_DTO, this);
        intent.putExtra(EXTRA_MESSAGE, getChatMessage());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public Message getChatMessage() {
        return null;
    }

    protected String getNotificationMessage() {
        return null;
    }
}
