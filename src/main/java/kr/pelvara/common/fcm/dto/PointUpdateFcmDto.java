/*
 * Publishes the payload's point balance as a PointChangedEvent. handle does not call super.handle,
 * so the base handling is skipped.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangedEvent;

public final class PointUpdateFcmDto extends AbstractFcmDto {
    /**
     * This field stays 0 when the payload omits it.
     */
    private int point;

    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new PointChangedEvent(point));
    }

}
