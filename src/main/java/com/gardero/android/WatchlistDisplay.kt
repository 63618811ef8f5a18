/*
 * Holds the watchlist display settings and converts them to and from JSON. from() fills in
 * defaults for missing keys and skips malformed field entries. toJson() writes a form that from()
 * reads back to equal values.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

internal data class WatchlistDisplay(
    val nameMode: String,
    val metrics: List<String>,
    val showLogo: Boolean,
    val reverseColors: Boolean,
    val logoAvailable: Boolean? = null,
    val fields: List<Field> = emptyList(),
) {
    data class Field(val id: String, val label: String)

    companion object {
        /**
         * A null object gives null; nameMode defaults to "both", showLogo to true and
         * reverseColors to false.
         */
        fun from(o: JSONObject?): WatchlistDisplay? = o?.let {
            WatchlistDisplay(
                nameMode = it.optString("nameMode", "both"),
                metrics = it.optJSONArray("metrics").strings(),
                showLogo = it.optBoolean("showLogo", true),
                reverseColors = it.optBoolean("reverseColors", false),
                logoAvailable = if (it.has("logoAvailable") && !it.isNull("logoAvailable"))
                    it.optBoolean("logoAvailable") else null,
                fields = it.optJSONArray("fields")?.let { array ->
                    (0 until array.length()).mapNotNull { index ->
                        val field = array.optJSONObject(index) ?: return@mapNotNull null
                        // Entries that are not objects or that have an empty id are dropped.
                        val id = field.optString("id").ifEmpty { return@mapNotNull null }
                        // A missing label falls back to the id, so {"id":"pe"} gives
                        // Field("pe","pe").
                        Field(id, field.optString("label", id))
                    }
                } ?: emptyList(),
            )
        }
    }

    /**
     * Fields are always written, even as an empty array.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("nameMode", nameMode)
        .put("metrics", JSONArray(metrics))
        .put("showLogo", showLogo)
        .put("reverseColors", reverseColors)
        .put("fields", JSONArray(fields.map { JSONObject().put("id", it.id).put("label", it.label) }))
        .apply {
            // logoAvailable is left out when null, so from() reads it back as null rather than
            // false.
            logoAvailable?.let { put("logoAvailable", it) }
        }
}
