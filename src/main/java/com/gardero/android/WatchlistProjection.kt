/*
 * Holds one watchlist's id, title and symbols plus optional items, groups and marks, and converts
 * it to and from org.json objects. toJson leaves out optional parts that are null, and from
 * rejects records without an id.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * 自选列表投影：id/title/symbols，可选 items、groups 与 marks。
 */
internal data class WatchlistProjection(
    val id: String,
    val title: String,
    val symbols: List<String>,
    val items: List<WatchlistItem>? = null,
    val groups: List<WatchlistGroup>? = null,
    val marks: Map<String, String>? = null, // 值为 "#RRGGBB"（WatchlistMarkColor）
) {
    /** 为 null 的可选字段不写出。 */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("symbols", JSONArray(symbols))
        .apply {
            // Each item is written as a {symbol, name} object, the keys from reads back.
            items?.let { put("items", JSONArray(it.map { x -> JSONObject().put("symbol", x.symbol).put("name", x.name) })) }
            groups?.let { put("groups", JSONArray(it.map { g -> g.toJson() })) }
            // Marks are written as one object keyed by symbol, so each symbol has at most one
            // color.
            marks?.let { put("marks", JSONObject().apply { it.forEach { (sym, hex) -> put(sym, hex) } }) }
        }

    companion object {
        fun from(o: JSONObject): WatchlistProjection? {
            // A missing or empty id makes the whole record parse to null.
            val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
            // Entries that are not objects are dropped, and a missing symbol or name becomes an
            // empty string.
            val items = o.optJSONArray("items")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { WatchlistItem(it.optString("symbol"), it.optString("name")) }
                }
            }
            val groups = o.optJSONArray("groups")?.let { a ->
                (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { WatchlistGroup.from(it) } }
            }
            // 只保留非空字符串值
            val marks = o.optJSONObject("marks")?.let { jo ->
                jo.keys().asSequence().mapNotNull { k ->
                    (jo.opt(k) as? String)?.takeIf { it.isNotEmpty() }?.let { k to it }
                }.toMap()
            }
            // A missing title becomes an empty string, and absent optional fields stay null rather
            // than empty.
            return WatchlistProjection(
                id = id,
                title = o.optString("title"),
                symbols = strings(o.optJSONArray("symbols")),
                items = items, groups = groups, marks = marks,
            )
        }
    }
}
