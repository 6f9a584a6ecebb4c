/*
 * Runs a Single's work on the io scheduler and delivers its result on the main thread. The
 * subscription is bound to the given activity's lifecycle through its bindToLifecycle transformer.
 */
package kr.pelvara.common.util;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class SingleLifecycle {
    public static final <T> Single<T> bindToLifeCycle(Single<T> single, RxAppCompatActivity activity) {
        // Same threading and lifecycle binding as the Observable version in RxExtensions.
        return single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
    }
}
