/*
 * Keeps one pending-order slot in the private "membership" preferences. write overwrites the slot,
 * clear erases it, and read returns it only to the user who wrote it.
 */
package com.gardero.android

import android.content.Context
import android.content.SharedPreferences

// Remembers the pending order id and the request id that created it,
// together with the user they belong to.
object PendingOrder {
    private fun prefs(context: Context) =
        context.getSharedPreferences("membership", Context.MODE_PRIVATE)

    fun read(context: Context, user: String): Pair<String, String>? {
        val p = prefs(context)
        // A different or missing stored user gives null, and a missing request id reads as an
        // empty string.
        if (p.getString("user", null) != user) return null
        val order = p.getString("order", null) ?: return null
        return order to (p.getString("request", null) ?: "")
    }

    /**
     * A null order removes that key, so read then returns null while the user and request stay
     * stored.
     */
    fun write(context: Context, user: String, order: String?, request: String) {
        prefs(context).edit()
            .putString("user", user)
            .putString("order", order)
            .putString("request", request)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
