/*
 * Skips notifying a push while a ChatView activity is resumed, which it tracks from the resume and
 * pause callbacks. Tapping the notification opens ChattingActivity, reusing it when it is already
 * on top. The object also holds small helpers for screen height and hiding the keyboard.
 */
package kr.pelvara.common.util

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kr.pelvara.common.ChatView
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.R

/**
 * Notifies pushes that arrive while no chat screen is in front, and clears those notifications.
 */
object ChatNotifier : Application.ActivityLifecycleCallbacks {
    private const val CHANNEL = "chat"
    /**
     * Changes only through the resume and pause callbacks below, so it stays false until this
     * object receives activity callbacks.
     */
    private var chatInFront = false

    fun show(context: Context, text: String) {
        if (chatInFront) return
        // Notification channels exist only from API 26. Creating one with an existing id does not
        // add a second.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, ChattingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE)
        // The fixed id 1 makes each new push replace the previous notification, so only the latest
        // text is shown.
        NotificationManagerCompat.from(context).notify(1, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
    }

    fun clear(context: Context) {
        // Cancels every notification of the app, not only the chat one.
        NotificationManagerCompat.from(context).cancelAll()
    }

    /**
     * Reads system resources, so no context is needed.
     */
    fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

    /**
     * The attach panel takes the keyboard's place.
     */
    fun onAttachShown(context: Context) {
        (context as? Activity)?.currentFocus?.hideKeyboard()
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is ChatView) chatInFront = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is ChatView) chatInFront = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
