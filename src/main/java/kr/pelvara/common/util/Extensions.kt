/*
 * Gives Kotlin callers extension forms of the Rx request helpers, which forward to RxExtensions
 * and PurchaseHelper. It also adds keyboard, text-change and package lookups.
 */
package kr.pelvara.common.util

import android.content.Context
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.pm.PackageInfoCompat
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

fun <T> Observable<T>.process(context: Context, onNext: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    RxExtensions.process(this, context, onNext, onError)

fun <T> Observable<T>.processWithProgress(context: Context, onNext: ((T) -> Unit)? = null, onError: (() -> Unit)? = null): Disposable =
    RxExtensions.processWithProgress(this, context, onNext, onError)

fun <T> Observable<T>.bindToLifeCycle(activity: RxAppCompatActivity): Observable<T> =
    RxExtensions.bindToLifeCycle(this, activity)

/**
 * The error callback passed on is always null, so callers can react only to completion.
 */
fun Completable.subscribeWithContext(context: Context, onComplete: () -> Unit): Disposable =
    PurchaseHelper.subscribe(this, context, onComplete, null)

fun View.showKeyboard() {
    // Focus comes first because the input method shows the keyboard for the focused view.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Works from any view in the window, since it hides by window token rather than by focus.
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.onTextChanged(block: (CharSequence) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Only this step calls block, with the full current text after each change.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = block(s)
        override fun afterTextChanged(s: Editable) {}
    })
}

fun hasPlayStore(context: Context): Boolean = try {
    // The Play Store package is looked up by name. A missing package throws NameNotFoundException,
    // which maps to false.
    context.packageManager.getPackageInfo("com.android.vending", 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Reads the long version code through PackageInfoCompat, which combines the major and minor parts
 * on newer platforms.
 */
fun versionCode(context: Context): Long =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
