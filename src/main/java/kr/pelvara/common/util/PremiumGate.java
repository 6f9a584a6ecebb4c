/*
 * Rx flatMap step of FriendAdder.addRoom that receives the below-limit flag and yields the Boolean
 * that AddFriendHandler acts on.
 */
package kr.pelvara.common.util;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

final class PremiumGate<T, R>
implements Function {
    public static final PremiumGate INSTANCE = new PremiumGate();

    PremiumGate() {
    }

    public final ObservableSource<? extends Boolean> loadPremiumStatus(boolean belowLimit) {
        Observable result;
        // A true flag passes straight through with no network call. A false flag triggers a user
        // fetch, and the user's premium flag becomes the result, so premium users are still added
        // without a dialog.
        if (belowLimit) {
            result = Observable.just(Boolean.valueOf(belowLimit));
        } else {
            Observable<RanchatUserDto> userObservable = ApiClient.getService().getUser();
            result = userObservable.map(new FunctionWrapper(PremiumProperty.INSTANCE));
        }
        return result;
    }

    @Override
    public Object apply(Object object) {
        return this.loadPremiumStatus((Boolean)object);
    }
}
