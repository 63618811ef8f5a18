/*
 * Stand-in for the JPush cloud's delivery of a notification to this install (the JPush service
 * the alert server pushes through; not part of the client SDK and not to be had here). deliver
 * does what the service and the SDK do together on the device: a notification addressed to this
 * install's registration id appears on the given channel with the SDK's icon
 * (drawable/jpush_notification_icon), unless the user turned the app's notifications off, and
 * opening it sends the SDK's NOTIFICATION_OPENED broadcast to the app's receiver.
 */
package cn.jpush.android.api

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

object PushCloud {
    private var nextId = 1

    /** Delivers [title]/[content] to [registrationId]; false when that is not this install or notifications are off. */
    fun deliver(context: Context, registrationId: String, channel: String, title: String, content: String): Boolean {
        val app = context.applicationContext
        val manager = app.getSystemService(NotificationManager::class.java) ?: return false
        if (registrationId.isEmpty() || registrationId != JPushInterface.getRegistrationID(app) || !manager.areNotificationsEnabled()) return false
        val id = nextId++
        val opened = JPushInterface.toApp(app, JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra("cn.jpush.android.NOTIFICATION_ID", id)
        val icon = app.resources.getIdentifier("jpush_notification_icon", "drawable", app.packageName)
        manager.notify(
            id,
            Notification.Builder(app, channel).setSmallIcon(if (icon != 0) icon else android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(content).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(app, id, opened, PendingIntent.FLAG_IMMUTABLE))
                .build()
        )
        return true
    }
}
