/*
 * Helpers that subscribe observables through RetrofitManager.subscribeObservable with fixed flag
 * sets, plus a lifecycle binder for activities. Each $default variant clears the callbacks
 * selected by a mask and then delegates to its plain counterpart, so callers can leave out
 * onSuccess or onComplete. The three plain variants differ only in the three Boolean flags they
 * pass.
 */
package kr.pelvara.common.util;

import android.content.Context;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kr.pelvara.common.http.RetrofitManager;

public final class RxExtensions {
    public static final <T> Observable<T> bindToLifeCycle(Observable<T> observable, RxAppCompatActivity activity) {
        // Work is subscribed on the IO scheduler and results arrive on the main thread; composing
        // with the activity's bindToLifecycle lets rxlifecycle dispose the stream at the matching
        // lifecycle event.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(activity.bindToLifecycle());
    }

    public static final <T> Disposable process(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onComplete) {
        // Passes the flags false, true, false; processNoAlert differs only in the second flag,
        // which it passes as false.
        return RetrofitManager.INSTANCE.subscribeObservable(context, observable, onSuccess, onComplete, false, true, false);
    }

    // Missing callbacks are flagged by mask bits 2 and 4.
    public static Disposable process$default(Observable observable, Context context, Function1 onSuccess, Function0 onComplete, int mask, Object marker) {
        // Example: mask 4 keeps onSuccess because 4 & 2 is 0, and sets onComplete to null because
        // 4 & 4 is 4; mask 6 clears both.
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onComplete = null;
        }
        return RxExtensions.process(observable, context, onSuccess, onComplete);
    }

    public static final <T> Disposable processNoAlert(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onComplete) {
        return RetrofitManager.INSTANCE.subscribeObservable(context, observable, onSuccess, onComplete, false, false, false);
    }

    public static Disposable processNoAlert$default(Observable observable, Context context, Function1 onSuccess, Function0 onComplete, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onComplete = null;
        }
        return RxExtensions.processNoAlert(observable, context, onSuccess, onComplete);
    }

    public static final <T> Disposable processWithProgress(Observable<T> observable, Context context, Function1<? super T, Unit> onSuccess, Function0<Unit> onComplete) {
        // Unlike the other two, this shows the progress dialog and offers a retry; the flags are
        // true, true, true.
        return RetrofitManager.INSTANCE.subscribeObservable(context, observable, onSuccess, onComplete, true, true, true);
    }

    public static Disposable processWithProgress$default(Observable observable, Context context, Function1 onSuccess, Function0 onComplete, int mask, Object marker) {
        // FriendAdder calls this with mask 4, so its handler is kept and no completion callback is
        // passed.
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onComplete = null;
        }
        return RxExtensions.processWithProgress(observable, context, onSuccess, onComplete);
    }
}
