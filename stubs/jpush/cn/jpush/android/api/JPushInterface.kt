/*
 * Stand-in for the JPush (Jiguang) client SDK's entry point, cn.jpush.android.api.JPushInterface,
 * which no package registry serves. Only the members PushRegistry calls: init registers this
 * install once consent was given (JCollectionAuth.setAuth) and keeps a random registration id in
 * the app's preferences, so the id stays the same for the install, as the SDK's does.
 */
package cn.jpush.android.api

import android.content.Context
import java.security.SecureRandom

object JPushInterface {
    /** Issues the install's registration id on the first init after consent; a later init keeps it. */
    @JvmStatic
    fun init(context: Context) {
        val prefs = prefs(context)
        if (!prefs.getBoolean("auth", false) || !prefs.getString("registration_id", null).isNullOrEmpty()) return
        // 19 hex digits, the length of the SDK's ids.
        val id = ByteArray(10).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }.take(19)
        prefs.edit().putString("registration_id", id).apply()
    }

    /** The install's registration id, or "" before consent and init. */
    @JvmStatic
    fun getRegistrationID(context: Context): String {
        val prefs = prefs(context)
        return if (prefs.getBoolean("auth", false)) prefs.getString("registration_id", null).orEmpty() else ""
    }

    // The same preferences JCollectionAuth writes the consent to.
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE)
}
