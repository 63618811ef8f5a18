/*
 * Holds the chart's symbol, resolution, theme and watchlist state and converts it to and from
 * org.json objects. toJson always writes the required keys and adds each optional key only when it
 * has a value. from reads the same key names back and builds the nested watchlist, display and
 * layout parts through their own from functions.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Projection of the chart's symbol, resolution, theme and watchlist state.
 */
internal data class ChartProjection(
    val symbol: String,
    val resolution: String,
    val resolutions: List<String>,
    val theme: String,
    val watchlistsReady: Boolean,
    val lists: List<WatchlistProjection>,
    val activeListID: String?,
    val watchlistSymbol: String? = null,
    val watchlistDisplay: WatchlistDisplay? = null,
    val chartLayout: ChartLayoutState? = null,
    /** Custom resolutions; omitted from the JSON when empty. */
    val customResolutions: List<String> = emptyList(),
) {
    /**
     * Required fields are always written. The optional ones follow in the apply block, so a null
     * field leaves its key absent rather than writing a JSON null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("symbol", symbol)
            .put("resolution", resolution)
            .put("resolutions", JSONArray(resolutions))
            .put("theme", theme)
            .put("watchlistsReady", watchlistsReady)
            .put("lists", JSONArray(lists.map { it.toJson() }))
            .apply {
                activeListID?.let { put("activeListID", it) }
                watchlistSymbol?.let { put("watchlistSymbol", it) }
                watchlistDisplay?.let { put("watchlistDisplay", it.toJson()) }
                chartLayout?.let { put("chartLayout", it.toJson()) }
                // An empty list is skipped the same way as a null field, so a reader finds no
                // customResolutions key rather than an empty array.
                if (customResolutions.isNotEmpty()) {
                    put("customResolutions", JSONArray(customResolutions))
                }
            }

    companion object {
        fun from(o: JSONObject): ChartProjection {
            // optJSONArray yields null when the key is missing or does not hold an array, and
            // orEmpty then leaves lists empty.
            val listsJson = o.optJSONArray("lists")
            // Entries that are not JSON objects are dropped by mapNotNull, so an array such as
            // [{...}, 3] yields a single watchlist.
            val lists = listsJson?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let(WatchlistProjection.Companion::from)
                }
            }.orEmpty()
            // optString and optBoolean fall back to an empty string and false for missing keys, so
            // even an empty JSON object still builds a projection.
            return ChartProjection(
                symbol = o.optString("symbol"),
                resolution = o.optString("resolution"),
                resolutions = strings(o.optJSONArray("resolutions")),
                theme = o.optString("theme"),
                watchlistsReady = o.optBoolean("watchlistsReady"),
                lists = lists,
                activeListID = o.optStringOrNull("activeListID"),
                watchlistSymbol = o.optStringOrNull("watchlistSymbol"),
                watchlistDisplay = WatchlistDisplay.from(o.optJSONObject("watchlistDisplay")),
                chartLayout = ChartLayoutState.from(o.optJSONObject("chartLayout")),
                customResolutions = strings(o.optJSONArray("customResolutions")),
            )
        }
    }
}
