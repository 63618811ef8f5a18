/*
 * Holds which channels an alert notifies through, parsed from JSON; a null object, or absent, null
 * or non-boolean fields, keep the defaults of popup and sound on and the rest off.
 */
package com.gardero.android

import org.json.JSONObject

data class AlertNotify(
    val popup: Boolean = true,
    val sound: Boolean = true,
    val email: Boolean = false,
    val appPush: Boolean = false,
    val webhook: Boolean = false
) {
    companion object {
        fun from(o: JSONObject?) = if (o == null) AlertNotify() else AlertNotify(
            o.bool("popup", true),
            o.bool("sound", true),
            o.bool("email", false),
            o.bool("appPush", false),
            o.bool("webhookOn", false)
        )
    }
}
