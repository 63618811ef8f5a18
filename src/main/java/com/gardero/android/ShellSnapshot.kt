/*
 * The last screen the app showed: chart projection, the quotes of its symbols, the sign-in state
 * and the page profile it belongs to. It converts to and from org.json through
 * ChartProjection.toJson/from and QuoteProjection.toJson/from; from returns null without a
 * projection.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

internal data class ShellSnapshot(
    val projection: ChartProjection,
    val quotes: List<QuoteProjection>,
    val signedIn: Boolean?,
    val profile: String?,
    /** Epoch seconds of the write. */
    val updatedAt: Long,
) {
    /** Null signedIn and profile leave their keys out. */
    fun toJson(): JSONObject = JSONObject()
        .put("projection", projection.toJson())
        .put("quotes", JSONArray(quotes.map { it.toJson() }))
        .put("updatedAt", updatedAt)
        .apply {
            signedIn?.let { put("signedIn", it) }
            profile?.let { put("profile", it) }
        }

    companion object {
        fun from(o: JSONObject): ShellSnapshot? {
            val projection = o.optJSONObject("projection")?.let(ChartProjection::from) ?: return null
            return ShellSnapshot(
                projection = projection,
                quotes = o.optJSONArray("quotes").objects().mapNotNull(QuoteProjection::from),
                signedIn = if (o.has("signedIn") && !o.isNull("signedIn")) o.optBoolean("signedIn") else null,
                profile = o.optStringOrNull("profile"),
                updatedAt = o.optLong("updatedAt"),
            )
        }
    }
}
