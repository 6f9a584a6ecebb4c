/*
 * Builds a single Retrofit client for the chat server and runs Rx requests against it, with
 * optional progress, error and retry dialogs. Every request carries device and user headers added
 * by an OkHttp interceptor. The subscribe functions post a runnable to the main thread. That
 * runnable may show a progress dialog, subscribes on the io scheduler, observes on the main
 * thread, and routes failures either to a retry dialog or to an HTTP error dialog chosen by status
 * code. Retry buttons call the same subscribe functions again, so one failing request can loop
 * through the retry dialog until the user cancels.
 */
package kr.pelvara.common.http

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import kr.pelvara.common.R
import kr.pelvara.common.chatting.http.ChatServerApi
import kr.pelvara.common.common.App
import kr.pelvara.common.common.Common
import kr.pelvara.common.common.UserContext
import kr.pelvara.common.util.PrefStore
import kr.pelvara.common.util.RootDetector
import kr.pelvara.common.util.hasPlayStore
import kr.pelvara.common.util.versionCode
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Holds one shared Retrofit instance, built in init when the object is first used. The request
 * helpers and dialog listeners are nested here so they can reach the private error helpers and the
 * Gson instance.
 */
@Suppress("MemberVisibilityCanPrivate", "unused")
object RetrofitManager {

    /**
     * Plain Gson used only to parse error bodies into ErrorDto, so the date format set on the
     * converter does not apply to it.
     */
    private val gson = Gson()
    /**
     * Assigned in initRetrofit from init, so it is already set before any caller can reach
     * getChattingServerApi.
     */
    private lateinit var chattingAdapter: Retrofit

    init {
        // Runs once, on first access of the object, before any member can be used.
        initRetrofit()
    }

    /**
     * Maps a failure to user-facing text for the retry dialog. Network failures give
     * check_network, and HTTP errors are chosen by status: for example, 400 reads the server's
     * message and 500 gives server_error.
     */
    private fun getErrorMessage(exception: Exception): String? {
        return when (exception) {
            is ConnectException, is UnknownHostException -> Common.getString(R.string.check_network)
            is HttpException -> when (exception.code()) {
                400 -> getServerMessage(exception)
                401 -> Common.getString(R.string.banned_user_description)
                404 -> Common.getString(R.string.page_not_found)
                500 -> Common.getString(R.string.server_error)
                else -> if (exception is SocketTimeoutException) {
                    Common.getString(R.string.network_unavailable)
                } else {
                    // For any other HTTP status, such as 403, this is Retrofit's summary text with
                    // the code and reason phrase.
                    exception.message
                }
            }
            else -> if (exception is SocketTimeoutException) {
                // A SocketTimeoutException from the 15 second limits set in initRetrofit lands
                // here.
                Common.getString(R.string.network_unavailable)
            } else {
                // Can be null for exceptions without a message.
                exception.message
            }
        }
    }

    /**
     * Consumes the error body and expects JSON shaped like ErrorDto. A response without a body,
     * or with one that is empty or not JSON, yields the generic bad_request text.
     */
    private fun getServerMessage(httpException: HttpException): String {
        return runCatching { httpException.response()?.errorBody()?.string()?.let { errorMessage ->
            gson.fromJson(errorMessage, ErrorDto::class.java)?.message
        } }.getOrNull() ?: Common.getString(R.string.bad_request)
    }

    private fun initRetrofit() {
        // Connect, read and write each get 15 seconds, so a stalled phase fails with a
        // SocketTimeoutException that reaches the error handlers.
        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(HeaderInterceptor)

        // Logging is added after HeaderInterceptor, so when Common.isDebug() is true the logged
        // request includes the custom headers as well as full bodies.
        if (Common.isDebug()) {
            clientBuilder.addInterceptor(HttpLoggingInterceptor().apply {
                this.level = HttpLoggingInterceptor.Level.BODY
            })
        }

        // Dates are parsed with milliseconds and a numeric zone offset, e.g. +0900. The host may
        // point the app at another server with the "server.url" setting.
        chattingAdapter = Retrofit.Builder()
            .baseUrl(System.getProperty("server.url", "https://api.service.example/"))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()))
            .client(clientBuilder.build())
            .build()
    }

    /**
     * Synchronized on the object. Each call builds a new ChatServerApi proxy from the shared
     * Retrofit.
     */
    @Synchronized
    fun getChattingServerApi(): ChatServerApi {
        return chattingAdapter.create(ChatServerApi::class.java)
    }

    /**
     * Runs a Completable with the shared UI handling. The work is posted to the main thread
     * because the runnable creates dialogs. The returned Disposable controls that posted task, and
     * the subscription made inside it is not returned.
     */
    fun subscribeCompletable(
        context: Context,
        completable: Completable,
        onComplete: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = false,
        showHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return AndroidSchedulers.mainThread().scheduleDirect(
            CompletableRequestRunnable(context, showProgress, completable, onComplete,
                retry, onError, showHttpError)
        )
    }

    /**
     * Carries one request's options to the main thread. On failure, retry takes precedence over
     * showHttpError.
     */
    private class CompletableRequestRunnable(
        private val context: Context,
        private val showProgress: Boolean,
        private val completable: Completable,
        private val onComplete: (() -> Unit)?,
        private val retry: Boolean,
        private val onError: (() -> Unit)?,
        private val showHttpError: Boolean
    ) : Runnable {

        override fun run() {
            // Created even when no progress is shown, because the completion, error and lifecycle
            // handlers all refer to it. Each of them checks isShowing before dismissing.
            val progressDialog = Dialog(context)

            // isActivityAlive keeps this from opening a window on an activity that is finishing.
            if (showProgress && isActivityAlive(context)) {
                progressDialog.apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(ProgressBar(context))
                    show()
                    setCancelable(false)
                    window!!.decorView.setBackgroundResource(R.color.transparent)
                    // The transparent background and zero dim leave only the spinner visible over
                    // the screen.
                    window!!.setDimAmount(0f)
                    window!!.setBackgroundDrawableResource(R.color.transparent)
                }
            }

            // A new observer is registered on every call and none is removed. It only dismisses
            // the dialog when the activity is destroyed, guarded by isShowing.
            if (context is RxAppCompatActivity) {
                context.lifecycle
                    .addObserver(DialogDismissObserver(progressDialog))
            }

            // The source runs on the io scheduler and callbacks return to the main thread, where
            // the dialogs and caller lambdas are touched.
            completable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action {
                    override fun run() {
                        // onComplete runs before the progress dialog is dismissed.
                        onComplete?.invoke()

                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        // With retry, the retry dialog replaces both the HTTP error dialog and
                        // onError. onError then fires only from its cancel button or when that
                        // dialog cannot be built.
                        if (retry) {
                            showRetryDialog(context, completable, onComplete, onError, showProgress, throwable as Exception)
                        } else {
                            // onError runs here unless an HTTP error dialog was shown. Example: a
                            // 404 with showHttpError true makes showHttpErrorDialog return false,
                            // so onError runs at once with no dialog. A 400 shows the dialog and
                            // onError waits for its confirm button, while a 401 finishes the
                            // activity and never calls onError.
                            if (!(showHttpError &&
                                throwable is HttpException &&
                                showHttpErrorDialog(context, throwable, onError))) {
                                onError?.invoke()
                            }
                        }
                    }
                })
        }
    }

    // Dismisses the progress dialog when the activity is destroyed
    private class DialogDismissObserver(
        private val dialog: Dialog
    ) : LifecycleObserver {
        /**
         * Registered by the request runnables for RxAppCompatActivity contexts only.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Only calls the callback; AlertDialog closes itself after a button click.
     */
    private class DismissClickListener(
        private val onDismiss: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            onDismiss?.invoke()
        }
    }

    private class FinishActivityClickListener(
        private val context: Context
    ) : DialogInterface.OnClickListener {
        /**
         * Requires the context to be an RxAppCompatActivity. It is used by the 401 dialog and
         * closes the current screen.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            (context as RxAppCompatActivity).finish()
        }
    }

    private class OnConfirmClickListener(
        private val onConfirm: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            onConfirm?.invoke()
        }
    }

    private class OpenStoreClickListener(
        private val context: Context,
        private val onClosed: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            val intent = Intent(Intent.ACTION_VIEW)
            // Opens the store listing for this app's own package through the market scheme.
            // onClosed runs right after the intent is started.
            intent.data = Uri.parse("market://details?id=${context.packageName}")
            context.startActivity(intent)

            onClosed?.invoke()
        }
    }

    private class CancelClickListener(
        private val onCancel: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            onCancel?.invoke()
        }
    }

    /**
     * Delegates to subscribeObservable with showProgress defaulting to true instead of false.
     * retry still defaults to false.
     */
    fun <T> observeWithRetry(
        context: Context,
        observable: Observable<T>,
        onNext: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = true,
        showHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return RetrofitManager.subscribeObservable(context, observable, onNext,
            onError, showProgress, showHttpError, retry)
    }

    /**
     * Same flow as subscribeCompletable, except that onNext receives each emitted item.
     */
    fun <T> subscribeObservable(
        context: Context,
        observable: Observable<T>,
        onNext: ((T) -> Unit)? = null,
        onError: (() -> Unit)? = null,
        showProgress: Boolean = false,
        showHttpError: Boolean = true,
        retry: Boolean = false
    ): Disposable {
        return AndroidSchedulers.mainThread().scheduleDirect(
            ObservableRequestRunnable(context, showProgress, observable, onNext,
                retry, onError, showHttpError)
        )
    }

    private class ObservableRequestRunnable<T>(
        private val context: Context,
        private val showProgress: Boolean,
        private val observable: Observable<T>,
        private val onNext: ((T) -> Unit)?,
        private val retry: Boolean,
        private val onError: (() -> Unit)?,
        private val showHttpError: Boolean
    ) : Runnable {

        override fun run() {
            val progressDialog = Dialog(context)

            if (showProgress && isActivityAlive(context)) {
                progressDialog.apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setContentView(ProgressBar(context))
                    show()
                    setCancelable(false)
                    window!!.decorView.setBackgroundResource(R.color.transparent)
                    window!!.setDimAmount(0f)
                    window!!.setBackgroundDrawableResource(R.color.transparent)
                }
            }

            if (context is RxAppCompatActivity) {
                context.lifecycle
                    .addObserver(DialogDismissObserver(progressDialog))
            }

            // The progress dialog stays up across items and is dismissed only on completion or
            // error. A source that never completes keeps it showing until the activity is
            // destroyed.
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<T> {
                    override fun accept(response: T) {
                        onNext?.invoke(response)
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(throwable: Throwable) {
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }

                        // Same routing as the Completable path: retry wins over the HTTP error
                        // dialog, and onError is skipped when showHttpErrorDialog returns true.
                        if (retry) {
                            showRetryObservableDialog(context, observable, onNext, onError, showProgress, throwable as Exception)
                        } else {
                            if (!(showHttpError && throwable is HttpException &&
                                showHttpErrorDialog(context, throwable, onError))) {

                                onError?.invoke()
                            }
                        }
                    }
                }, object : Action {
                    override fun run() {
                        if (showProgress && progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    }
                })
        }
    }

    private class RetryCompletableClickListener(
        private val context: Context,
        private val completable: Completable,
        private val onComplete: (() -> Unit)?,
        private val onError: (() -> Unit)?,
        private val showProgress: Boolean
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Subscribes again to the same Completable with showHttpError and retry both forced to
            // true, so another failure brings back the retry dialog. The original showHttpError
            // flag is not carried over.
            RetrofitManager.subscribeCompletable(context, completable, onComplete, onError, showProgress, true, true)
        }
    }

    private class RetryObservableClickListener<T>(
        private val context: Context,
        private val observable: Observable<T>,
        private val onNext: ((T) -> Unit)?,
        private val onError: (() -> Unit)?,
        private val showProgress: Boolean
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Mirrors the Completable retry, with showHttpError and retry forced to true, so
            // repeated failures loop back to this dialog.
            RetrofitManager.subscribeObservable(context, observable, onNext, onError, showProgress, true, true)
        }
    }

    private fun showRetryDialog(context: Context,
                                completable: Completable,
                                onComplete: (() -> Unit)?,
                                onError: (() -> Unit)?,
                                showProgress: Boolean,
                                throwable: Exception) {
        // Nothing is shown, and onError is not called, when the activity is finishing.
        if (!isActivityAlive(context)) {
            return
        }

        // An upgrade is required: show the upgrade dialog instead of offering a retry
        if ((throwable is HttpException) && throwable.code() == 426) {
            // The store button of that dialog runs onError as its onClosed callback.
            showHttpErrorDialog(context, throwable, onError)
            return
        }

        // If building or showing the dialog throws, onError runs instead, so the caller still
        // learns of the failure.
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.request_retry)
            // For a 400, this reads the error body through getServerMessage.
            builder.setMessage(getErrorMessage(throwable as Exception))
            // Not cancelable, so the dialog closes only through the retry or cancel button.
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.retry,
                RetryCompletableClickListener(context, completable, onComplete, onError, showProgress))
            builder.setNegativeButton(R.string.cancel,
                CancelClickListener(onError))
            builder.show()
        } catch (e: Exception) {
            onError?.invoke()
        }
    }

    private fun <T> showRetryObservableDialog(context: Context,
                                              observable: Observable<T>,
                                              onNext: ((T) -> Unit)?,
                                              onError: (() -> Unit)?,
                                              showProgress: Boolean,
                                              throwable: Exception) {
        if (!isActivityAlive(context)) {
            return
        }

        // An upgrade is required: show the upgrade dialog instead of offering a retry
        if ((throwable is HttpException) && throwable.code() == 426) {
            showHttpErrorDialog(context, throwable, onError)
            return
        }

        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.request_retry)
            builder.setMessage(getErrorMessage(throwable))
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.retry,
                RetryObservableClickListener(context, observable, onNext, onError, showProgress))
            builder.setNegativeButton(R.string.cancel,
                DismissClickListener(onError))
            builder.show()
        } catch (e: Exception) {
            onError?.invoke()
        }
    }

    /**
     * Only RxAppCompatActivity contexts are checked, and any other context counts as alive.
     */
    private fun isActivityAlive(context: Context): Boolean {
        return if (context is RxAppCompatActivity) {
            !context.isFinishing
        } else true
    }

    /**
     * Shows a blocking dialog for 400, 401 and 426 and returns true for those, even when it falls
     * back to a toast. Any other status shows nothing and returns false, leaving the caller to run
     * onError. The 400 confirm and 426 upgrade buttons call onClosed, while 401 finishes the
     * activity and never calls it.
     */
    private fun showHttpErrorDialog(context: Context, httpException: HttpException,
                                    onClosed: (() -> Unit)?): Boolean {

        var dialogTitle: String? = null
        var dialogMessage: String? = null
        var positiveText: String? = null
        var clickListener: DialogInterface.OnClickListener? = null

        when (httpException.code()) {
            400 -> {
                dialogTitle = Common.getString(R.string.bad_request)
                // The error body can be read only once. A missing or empty body gives an empty
                // message, and a read or parse failure falls back to the HTTP status message.
                dialogMessage = try {
                    val errorString = httpException.response()?.errorBody()?.string()
                    errorString?.let {
                        gson.fromJson(errorString, ErrorDto::class.java)?.message
                    } ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                    httpException.message()
                }
                positiveText = Common.getString(R.string.confirm)
                clickListener = OnConfirmClickListener(onClosed)
            }
            401 -> {
                dialogTitle = Common.getString(R.string.banned_user)
                dialogMessage = Common.getString(R.string.banned_user_description)
                positiveText = Common.getString(R.string.confirm)
                clickListener = FinishActivityClickListener(context)
            }
            426 -> {
                dialogTitle = Common.getString(R.string.need_upgrade)
                dialogMessage = Common.getString(R.string.need_upgrade_descrption)
                positiveText = Common.getString(R.string.upgrade)
                clickListener = OpenStoreClickListener(context, onClosed)
            }
        }

        // clickListener is set only in the three handled branches, so it doubles as the flag for a
        // known status.
        if (clickListener != null) {
            try {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(dialogTitle)
                builder.setMessage(dialogMessage)
                builder.setCancelable(false)
                builder.setPositiveButton(positiveText, clickListener)
                builder.show()
            } catch (e: Exception) {
                // Fall back to a toast when the dialog cannot be shown
                Toast.makeText(context, dialogMessage, Toast.LENGTH_SHORT).show()
            }

            // True even when the toast fallback ran, so the caller still skips onError.
            return true
        }

        return false
    }

    /**
     * Application interceptor that sets these headers on every request from the shared client,
     * replacing any value of the same name. It runs on the thread executing the call, so the
     * helpers it reads are called off the main thread.
     */
    private object HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newRequest = chain.request().newBuilder()
            // Language and country come from the same locale, for example ko and KR.
            newRequest.header("USER-LOCALE", UserContext.getLocale().language)
            newRequest.header("USER-COUNTRY", UserContext.getLocale().country)
            newRequest.header("USER-UNIQUE-KEY", UserContext.getUniqueKey())
            newRequest.header("USER-DEVICE", Build.DEVICE)
            newRequest.header("USER-MANUFACTURER", Build.MANUFACTURER)
            // Falls back to the literal none when no language preference is stored.
            newRequest.header("USER-LANGUAGE", PrefStore.getString("priority.select.language", "none"))
            newRequest.header("USER-VERSION", versionCode(App.getContext()).toString())
            newRequest.header("USER-CLIENT", Common.getString(R.string.client_type))
            // A missing Firebase token is sent as an empty header value rather than leaving the
            // header out.
            newRequest.header("USER-TOKEN", FirebaseInstanceId.getInstance().token ?: "")
            // Both boolean checks are sent as the strings true or false.
            newRequest.header("USER-ROOTING", if (RootDetector.isRooted) "true" else "false")
            newRequest.header("USER-PLAY-STORE", if (hasPlayStore(App.getContext())) "true" else "false")

            return chain.proceed(newRequest.build())
        }
    }

    /**
     * Gson target for error bodies. Only the message key is read, and Gson ignores any other
     * fields.
     */
    data class ErrorDto(
        val message: String
    )
}
