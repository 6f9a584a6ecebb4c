/*
 * Success callback for text chats: it clears the sending and failed flags, stamps the message with
 * the current time, runs onSuccess and only then decides whether to persist it.
 */
package kr.pelvara.common.chatting;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import kr.pelvara.common.entity.dao.MessageDao;

final class ChatSendSuccess extends Lambda<Unit> implements Function0<Unit> {

    final Message message;
    final Function0<Unit> onSuccess;
    /**
     * The recipient token exactly as the caller of ChatSender.sendChat passed it, before any
     * fallback is applied; null or blank means no explicit recipient was given.
     */
    final String otherToken;

    ChatSendSuccess(Message message, Function0<Unit> onSuccess, String otherToken) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
        this.otherToken = otherToken;
    }

    public final void handleSuccess() {
        message.setSending(false);
        message.setFailed(false);
        message.setDate(new Date());
        onSuccess.invoke();
        // Only messages to the current chat partner are stored
        if (this.otherToken == null || StringsKt.isBlank(this.otherToken)) {
            // Example: an otherToken of "  " is blank, so the message is saved; "abc" skips the
            // save, though the flags and onSuccess have already been handled.
            MessageDao.INSTANCE.save(message);
        }
    }

    @Override
    public final Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
