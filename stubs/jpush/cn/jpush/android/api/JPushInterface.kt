/*
 * Stand-in for the JPush (Jiguang) client SDK's entry point, cn.jpush.android.api.JPushInterface,
 * which no package registry serves. Only the members the app uses: init registers this install
 * once consent was given (JCollectionAuth.setAuth), keeps a random registration id in the app's
 * preferences, so the id stays the same for the install, as the SDK's does, and tells the app's
 * receiver about it with the SDK's registration broadcast; the broadcast names the app's receiver
 * filters on.
 */
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import java.security.SecureRandom

object JPushInterface {
    /** Broadcast to the app once the install is registered, with [EXTRA_REGISTRATION_ID]. */
    const val ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION"
    const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
    /** Broadcast to the app when the user opens one of its notifications. */
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"

    /** Issues the install's registration id on the first init after consent; a later init keeps it. */
    @JvmStatic
    fun init(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean("auth", false) || !prefs.getString("registration_id", null).isNullOrEmpty()) return
        // 19 hex digits, the length of the SDK's ids.
        val id = ByteArray(10).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }.take(19)
        prefs.edit().putString("registration_id", id).apply()
        context.sendBroadcast(toApp(context, ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, id))
    }

    /** The install's registration id, or "" before consent and init. */
    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val prefs = prefs(context)
        return if (prefs.getBoolean("auth", false)) prefs.getString("registration_id", null).orEmpty() else ""
    }

    /** A broadcast the SDK sends to the app's own receiver: the app's package as target and category. */
    internal fun toApp(context: Context, action: String): Intent =
        Intent(action).setPackage(context.packageName).addCategory(context.packageName)

    // The same preferences JCollectionAuth writes the consent to.
    internal fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE)
}
