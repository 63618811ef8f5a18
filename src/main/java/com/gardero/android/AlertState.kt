/*
 * Holds one snapshot of alert status read from a JSON object: a login flag, text fields, alert
 * items and events.
 */
package com.gardero.android

import org.json.JSONObject

data class AlertState(
    val loggedIn: Boolean? = null,
    val error: String = "",
    val quota: String = "",
    val chartResolution: String = "",
    val alerts: List<AlertItem> = emptyList(),
    val events: List<AlertEvent> = emptyList(),
    val message: String = ""
) {
    companion object {
        /**
         * loggedIn stays null unless the key holds an actual Boolean, so a missing, JSON null or
         * non-Boolean value reads as unknown rather than false.
         */
        fun from(o: JSONObject): AlertState {
            return AlertState(
                loggedIn = if (o.has("loggedIn") && !o.isNull("loggedIn")) o.opt("loggedIn") as? Boolean else null,
                error = o.str("error"),
                quota = o.str("quota"),
                chartResolution = o.str("chartResolution"),
                // Alert entries that fail to parse are skipped
                alerts = o.optJSONArray("alerts").objects().mapNotNull { runCatching { AlertItem.from(it) }.getOrNull() },
                events = AlertEvent.list(o.optJSONArray("events")),
                message = o.str("message")
            )
        }
    }
}
