/*
 * One alert of the alert list, read from the page's alertState.alerts entries. from returns null
 * for an entry without an id; missing text becomes empty, a missing createdAt 0 and a missing
 * lastFiredAt null (never fired).
 */
package com.gardero.android

import org.json.JSONObject

data class AlertItem(
    val id: String,
    val active: Boolean = true,
    /** True when the alert belongs to the symbol on the chart. */
    val onChart: Boolean = false,
    val resolution: String = "",
    val name: String = "",
    /** The condition as display text. */
    val condition: String = "",
    val symbolLabel: String = "",
    val message: String = "",
    /** Epoch seconds of the last firing, null when it never fired. */
    val lastFiredAt: Int? = null,
    /** Epoch seconds of creation. */
    val createdAt: Int = 0,
) {
    /**
     * When name is empty, symbolLabel is used, as for AlertEvent.
     */
    val title get() = name.ifEmpty { symbolLabel }

    companion object {
        fun from(o: JSONObject): AlertItem? {
            val id = o.str("id").ifEmpty { return null }
            return AlertItem(
                id, o.bool("active", true), o.bool("onChart", false), o.str("resolution"),
                o.str("name"), o.str("condition"), o.str("symbolLabel"), o.str("message"),
                o.whole("lastFiredAt"), o.whole("createdAt") ?: 0,
            )
        }
    }
}
