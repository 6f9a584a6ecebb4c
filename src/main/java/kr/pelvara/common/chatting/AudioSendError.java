/*
 * Failure callback that ChatSender.sendAudio passes to PurchaseHelper.subscribe: it clears the
 * message's sending flag, marks it failed and runs the caller's onError, saving nothing.
 */
package kr.pelvara.common.chatting;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AudioSendError extends Lambda<Unit> implements Function0<Unit> {

    final Message message;
    final Function0<Unit> onError;

    AudioSendError(Message message, Function0<Unit> onError) {
        // The Kotlin Lambda base takes the arity, which is 0 for a Function0.
        super(0);
        this.message = message;
        this.onError = onError;
    }

    public final void handleError() {
        message.setSending(false);
        message.setFailed(true);
        onError.invoke();
    }

    @Override
    public final Unit invoke() {
        handleError();
        return Unit.INSTANCE;
    }
}
