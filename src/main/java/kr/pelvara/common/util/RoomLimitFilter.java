package kr.pelvara.common.util;

import io.reactivex.rxjava3.functions.Function;

final class RoomLimitFilter<T, R>
implements Function {
    public static final RoomLimitFilter INSTANCE = new RoomLimitFilter();

    RoomLimitFilter() {
    }

    // Fewer than three rooms can be added without a premium check.
    public final Boolean isBelowLimit(long roomCount) {
        // A count of 2 gives true and a count of 3 gives false. True skips the premium lookup.
        return roomCount < 3;
    }

    @Override
    public Object apply(Object object) {
        return this.isBelowLimit(((Number)object).longValue());
    }
}
