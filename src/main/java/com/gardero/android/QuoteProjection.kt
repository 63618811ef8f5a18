/*
 * Converts one symbol's quote to and from org.json objects. from returns null when the symbol is
 * missing or empty, because optString yields an empty string for both.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

// 单个符号的行情投影，可与 JSON 互转。
data class QuoteProjection(
    val symbol: String,
    val last: Double?,
    val changePercent: Double?,
    val priceText: String? = null,        // 价格展示文本
    val changeText: String? = null,       // 涨跌展示文本
    val metrics: List<QuoteMetric>? = null, // 扩展指标
) {
    /**
     * Null fields are omitted rather than written as JSON null. A null metrics omits the key,
     * while an empty list writes [].
     */
    fun toJson() = JSONObject().put("symbol", symbol).also { j ->
        last?.let { j.put("last", it) }
        changePercent?.let { j.put("changePercent", it) }
        priceText?.let { j.put("priceText", it) }
        changeText?.let { j.put("changeText", it) }
        metrics?.let { ms ->
            j.put("metrics", JSONArray(ms.map {
                JSONObject().put("id", it.id).put("text", it.text).also { m -> it.value?.let { m.put("value", it) } }
            }))
        }
    }

    companion object {
        fun from(o: JSONObject): QuoteProjection? {
            val symbol = o.optString("symbol").ifEmpty { return null }
            // A missing metrics key gives null and an empty array gives an empty list, so that
            // distinction survives a round trip.
            val ms = o.optJSONArray("metrics")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val m = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries without an id are dropped, so [{"text":"x"},{"id":"pe","text":"12"}]
                    // yields one metric. A missing text becomes an empty string.
                    val id = m.optString("id").ifEmpty { return@mapNotNull null }
                    QuoteMetric(id = id, text = m.optString("text"), value = m.optDoubleOrNull("value"))
                }
            }
            return QuoteProjection(
                symbol = symbol,
                last = o.optDoubleOrNull("last"),
                changePercent = o.optDoubleOrNull("changePercent"),
                priceText = o.optStringOrNull("priceText"),
                changeText = o.optStringOrNull("changeText"),
                metrics = ms,
            )
        }
    }
}
