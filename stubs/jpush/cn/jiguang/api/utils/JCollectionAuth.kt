/*
 * Stand-in for the JPush (Jiguang) client SDK's consent switch, cn.jiguang.api.utils.JCollectionAuth,
 * which no package registry serves. Only the members PushRegistry calls: the user's consent is kept
 * in the app's preferences, where the JPushInterface stand-in reads it before it hands out an id.
 */
package cn.jiguang.api.utils

import android.content.Context
import cn.jpush.android.api.JPushInterface

object JCollectionAuth {
    /** Records whether the user consented to the SDK's data collection; without it init does nothing. */
    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        JPushInterface.prefs(context).edit().putBoolean("auth", auth).apply()
    }

    /** The real SDK may wake other apps' push services; this stand-in never wakes anything. */
    @JvmStatic
    fun enableAutoWakeup(context: Context, enable: Boolean) = Unit
}
