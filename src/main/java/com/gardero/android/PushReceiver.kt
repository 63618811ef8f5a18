/*
 * Receives the JPush SDK's broadcasts to the app (declared in the manifest): a registration id
 * goes to PushRegistry.received; an opened notification goes to PushRegistry.opened and brings the
 * app to the front, where the main screen then shows the alert log.
 */
package com.gardero.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            JPushInterface.ACTION_REGISTRATION_ID ->
                PushRegistry.received(intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID).orEmpty())
            JPushInterface.ACTION_NOTIFICATION_OPENED -> {
                PushRegistry.opened()
                context.startActivity(
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                )
            }
        }
    }
}
