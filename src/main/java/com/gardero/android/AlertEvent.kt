/*
 * Builds AlertEvent records from JSON. from maps one object's fields, with firedAt defaulting to 0
 * and popup and sound to true. list converts an array and drops entries that have no id or that
 * throw while being parsed.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

data class AlertEvent(
    val id: Int,
    val alertID: String = "",
    val name: String = "",
    val symbolLabel: String = "",
    val resolutionText: String = "",
    val message: String = "",
    val price: String = "",
    val webhook: String = "",
    val firedAt: Int = 0,
    val popup: Boolean = true,
    val sound: Boolean = true,
) {
    /**
     * When name is empty, symbolLabel is used, so name "" with symbolLabel "X" gives "X".
     */
    val title get() = name.ifEmpty { symbolLabel }

    companion object {
        fun from(o: JSONObject): AlertEvent? {
            // With no id, no event is built and null is returned.
            val id = o.whole("id") ?: return null
            return AlertEvent(
                id, o.str("alertID"), o.str("name"), o.str("symbolLabel"),
                o.str("resolutionText"), o.str("message"), o.str("price"),
                o.str("webhook"), o.whole("firedAt") ?: 0,
                o.bool("popup", true), o.bool("sound", true),
            )
        }

        fun list(a: JSONArray?): List<AlertEvent> = a.objects().mapNotNull { o -> runCatching { from(o) }.getOrNull() }
    }
}
