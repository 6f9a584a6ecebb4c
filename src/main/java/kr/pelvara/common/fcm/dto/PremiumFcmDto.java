/*
 * Posts a PremiumEvent on the shared EventBus. Because super.handle is not called, the base
 * handling is skipped.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PremiumEvent;

public final class PremiumFcmDto extends AbstractFcmDto {

    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new PremiumEvent());
    }
}
