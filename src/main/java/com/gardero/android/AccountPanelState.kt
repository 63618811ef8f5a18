/*
 * Summarizes account state for the native UI, parsed from a JSON object whose keys mirror the
 * property names, with contact details read from a nested support object. Parsing never throws on
 * bad values: missing or wrongly typed entries fall back to defaults.
 */
package com.gardero.android

import org.json.JSONObject

/** Native account state summary. */
data class AccountPanelState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val title: String = "",
    val membership: String = "",
    val identity: String = "",
    val displayName: String = "",
    val userId: String = "",
    val readOnly: Boolean = false,
    val syncLabel: String = "",
    val syncOn: Boolean = false,
    val smoothness: Boolean = true,
    val wechat: String = "",
    val email: String = "",
) {
    /** [membership] without its leading "当前权益：" label. */
    val membershipText: String
        get() = membership.removePrefix("当前权益：")

    companion object {
        // Yields the value only when it is a real string; absent, null or non-string values such
        // as numbers give an empty string.
        private fun fromText(json: JSONObject, key: String): String =
            if (json.has(key) && !json.isNull(key)) json.opt(key) as? String ?: "" else ""

        // Only genuine JSON booleans count; a missing key or a string such as "true" yields
        // default, which is true for smoothness.
        private fun fromFlag(json: JSONObject, key: String, default: Boolean = false): Boolean =
            json.opt(key) as? Boolean ?: default

        fun from(json: JSONObject): AccountPanelState {
            // Unlike the top-level fields, wechat and email use optString, and they become empty
            // when support is absent or not an object.
            val support = json.optJSONObject("support")
            return AccountPanelState(
                signedIn = fromFlag(json, "signedIn"),
                loading = fromFlag(json, "loading"),
                failed = fromFlag(json, "failed"),
                title = fromText(json, "title"),
                membership = fromText(json, "membership"),
                identity = fromText(json, "identity"),
                displayName = fromText(json, "displayName"),
                userId = fromText(json, "userId"),
                readOnly = fromFlag(json, "readOnly"),
                syncLabel = fromText(json, "syncLabel"),
                syncOn = fromFlag(json, "syncOn"),
                smoothness = fromFlag(json, "smoothness", true),
                wechat = support?.optString("wechat") ?: "",
                email = support?.optString("email") ?: "",
            )
        }
    }
}
