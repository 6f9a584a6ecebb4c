/*
 * Kotlin property reference to RanchatUserDto's boolean premium getter, used through
 * FunctionWrapper to map a fetched user to its premium flag.
 */
package kr.pelvara.common.util;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.reflect.KProperty1;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

final class PremiumProperty
extends PropertyReference1Impl {
    public static final KProperty1 INSTANCE = new PremiumProperty();

    PremiumProperty() {
        super(RanchatUserDto.class, "premium", "getPremium()Z", 0);
    }

    @Override
    public Object get(Object object) {
        return ((RanchatUserDto)object).getPremium();
    }
}
