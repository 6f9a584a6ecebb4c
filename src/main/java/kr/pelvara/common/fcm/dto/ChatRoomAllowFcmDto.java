/*
 * Handles the push saying an invited friend allowed a room. It posts the room id on the event bus
 * before the common push handling runs.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.RoomAllowEvent;

/**
 * The invited friend allowed the room with this id.
 */
public final class ChatRoomAllowFcmDto extends AbstractFcmDto {
    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new RoomAllowEvent(getRoomId()));
        super.handle(context, intent);
    }
}
