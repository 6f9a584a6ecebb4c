/*
 * Success callback for image uploads: it resets the sending and failed flags, dates the message
 * with the current time, calls onSuccess and saves the message through MessageDao last.
 */
package kr.pelvara.common.chatting;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.entity.dao.MessageDao;

final class ImageSendSuccess extends Lambda<Unit> implements Function0<Unit> {

    final Message message;
    final Function0<Unit> onSuccess;

    ImageSendSuccess(Message message, Function0<Unit> onSuccess) {
        super(0);
        this.message = message;
        this.onSuccess = onSuccess;
    }

    public final void handleSuccess() {
        message.setSending(false);
        message.setFailed(false);
        message.setDate(new Date());
        onSuccess.invoke();
        // Because the save follows onSuccess, the callback sees the updated flags before the
        // message is persisted.
        MessageDao.INSTANCE.save(message);
    }

    @Override
    public final Unit invoke() {
        handleSuccess();
        return Unit.INSTANCE;
    }
}
