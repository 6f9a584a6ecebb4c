/*
 * Kotlin property reference to RoomCountDto's long roomCount getter, used through FunctionWrapper
 * to map the room-count response to a number.
 */
package kr.pelvara.common.util;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KProperty1;
import kr.pelvara.common.room.RoomCountDto;

final class RoomCountProperty
extends PropertyReference1Impl {
    public static final KProperty1 INSTANCE = new RoomCountProperty();

    RoomCountProperty() {
        super(RoomCountDto.class, "roomCount", "getRoomCount()J", 0);
    }

    @Override
    public Object get(Object object) {
        return ((RoomCountDto)object).getRoomCount();
    }
}
