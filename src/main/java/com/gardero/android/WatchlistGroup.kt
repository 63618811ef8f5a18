/*
 * Holds one watchlist group with its anchor and expanded state, read from and written to JSON.
 */
package com.gardero.android

import org.json.JSONObject

internal data class WatchlistGroup(
    val id: String,
    val name: String,
    val anchor: String,
    val expanded: Boolean,
) {
    companion object {
        fun from(o: JSONObject): WatchlistGroup? {
            // A missing or empty id or anchor rejects the whole group, so the caller gets null.
            val id = o.optString("id").ifEmpty { return null }
            val anchor = o.optString("anchor").ifEmpty { return null }
            return WatchlistGroup(id, o.optString("name", "分组"), anchor, o.optBoolean("expanded", true))
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("anchor", anchor)
        .put("expanded", expanded)
}
