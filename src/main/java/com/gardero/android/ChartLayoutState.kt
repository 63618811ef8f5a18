/*
 * Converts a chart layout (layout name, chart count, active index and per-key sync flags) to and
 * from org.json objects; from returns null for a null object or one without "layout", and toJson
 * always writes "layout".
 */
package com.gardero.android

import org.json.JSONObject

data class ChartLayoutState(
    val layout: String,
    val count: Int,
    val active: Int,
    val sync: Map<String, Boolean>,
) {
    fun toJson(): JSONObject {
        val syncJson = JSONObject()
        sync.forEach { (key, value) -> syncJson.put(key, value) }
        return JSONObject()
            .put("layout", layout)
            .put("count", count)
            .put("active", active)
            .put("sync", syncJson)
    }

    companion object {
        fun from(json: JSONObject?): ChartLayoutState? {
            if (json == null || !json.has("layout")) return null
            val syncJson = json.optJSONObject("sync")
            val sync = buildMap {
                // A missing "sync" object gives an empty map; a value optBoolean cannot read as a
                // boolean becomes false.
                syncJson?.keys()?.forEach { key -> put(key, syncJson.optBoolean(key)) }
            }
            return ChartLayoutState(
                layout = json.optString("layout"),
                count = json.optInt("count", 1),
                active = json.optInt("active"),
                sync = sync,
            )
        }
    }
}
