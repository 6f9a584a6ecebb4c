/*
 * Lets Kotlin property references such as RoomCountProperty and PremiumProperty serve as Rx map
 * functions by forwarding apply to invoke.
 */
package kr.pelvara.common.util;

import io.reactivex.rxjava3.functions.Function;
import kotlin.jvm.functions.Function1;

// Adapts a Kotlin function to an Rx function.
final class FunctionWrapper
implements Function {
    private final Function1 function;

    FunctionWrapper(Function1 function) {
        this.function = function;
    }

    @Override
    public final Object apply(Object object) {
        return this.function.invoke(object);
    }
}
