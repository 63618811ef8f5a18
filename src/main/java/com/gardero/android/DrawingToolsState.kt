/*
 * Turns a JSON object describing the drawing toolbar into an immutable DrawingToolsState snapshot.
 * Missing keys fall back to the same defaults as the constructor: false, zero, "off", "weak" or an
 * empty list.
 */
package com.gardero.android

import org.json.JSONObject

/** A snapshot of the drawing toolbar state, built from JSON by [from]. */
data class DrawingToolsState(
    val stayInDrawingMode: Boolean = false,
    val lockAll: Boolean = false,
    val drawingsHidden: Boolean = false,
    val indicatorsHidden: Boolean = false,
    val magnet: String = "off",
    val magnetMode: String = "weak",
    val drawingCount: Int = 0,
    val indicatorCount: Int = 0,
    val canZoomOut: Boolean = false,
    val favorites: List<String> = emptyList(),
    val favoritesBar: Boolean = false,
) {
    companion object {
        /**
         * Every key is read with opt calls, so an absent or mistyped key gives the default instead
         * of throwing. Favorites maps each array index through optString, which turns non-string
         * elements into text, and an absent array gives emptyList.
         */
        fun from(o: JSONObject) = DrawingToolsState(
            stayInDrawingMode = o.optBoolean("stayInDrawingMode"),
            lockAll = o.optBoolean("lockAll"),
            drawingsHidden = o.optBoolean("drawingsHidden"),
            indicatorsHidden = o.optBoolean("indicatorsHidden"),
            magnet = o.optString("magnet", "off"),
            magnetMode = o.optString("magnetMode", "weak"),
            drawingCount = o.optInt("drawingCount"),
            indicatorCount = o.optInt("indicatorCount"),
            canZoomOut = o.optBoolean("canZoomOut"),
            favorites = o.optJSONArray("favorites")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList(),
            favoritesBar = o.optBoolean("favoritesBar"),
        )
    }
}
