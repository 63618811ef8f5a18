/*
 * Keeps the signed-in AppLogin in private preferences, stored as AppLogin.toJson text and read
 * back with AppLogin.fromJson. AppGateway is its only user and calls it while holding its lock.
 */
package com.gardero.android

import android.content.Context

class LoginStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("app-login", Context.MODE_PRIVATE)

    /** Null when nothing is stored or the stored text no longer parses. */
    fun read(): AppLogin? = prefs.getString(KEY, null)?.let(AppLogin::fromJson)

    fun write(login: AppLogin) {
        prefs.edit().putString(KEY, login.toJson()).apply()
    }

    fun delete() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "login"
    }
}
