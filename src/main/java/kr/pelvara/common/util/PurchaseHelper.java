package kr.pelvara.common.util;

import android.content.Context;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kr.pelvara.common.http.RetrofitManager;

/**
 * Runs a server request through RetrofitManager, which shows the server's errors. The methods
 * taking a mask are the forms their callers use for default arguments: bit 2 drops onSuccess, bit
 * 4 onError.
 */
public final class PurchaseHelper {
    public static Disposable subscribe(Completable completable, Context context, Function0<Unit> onSuccess, Function0<Unit> onError) {
        return RetrofitManager.INSTANCE.subscribeCompletable(context, completable, onSuccess, onError, false, true, false);
    }

    public static Disposable subscribeWithDefaults(Completable completable, Context context, Function0<Unit> onSuccess, Function0<Unit> onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return subscribe(completable, context, onSuccess, onError);
    }

    public static Disposable purchase(Completable completable, Context context, Function0<Unit> onSuccess, Function0<Unit> onError, int mask, Object marker) {
        return subscribeWithDefaults(completable, context, onSuccess, onError, mask, marker);
    }

    /**
     * Like subscribe, with the progress dialog shown until the request ends.
     */
    public static Disposable processWithProgressAndPurchaseCheck(Completable completable, Context context, Function0<Unit> onSuccess, Function0<Unit> onError, int mask, Object marker) {
        if ((mask & 2) != 0) {
            onSuccess = null;
        }
        if ((mask & 4) != 0) {
            onError = null;
        }
        return RetrofitManager.INSTANCE.subscribeCompletable(context, completable, onSuccess, onError, true, true, false);
    }
}
