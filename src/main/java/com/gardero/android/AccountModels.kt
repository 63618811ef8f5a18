/*
 * Builds a JSON bridge command where "action" is always set and each optional argument is added
 * only when non-null, so an omitted argument leaves no key rather than a JSON null.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

fun bridgeCommand(
    action: String,
    value: String? = null,
    requestID: String? = null,
    listID: String? = null,
    symbols: List<String>? = null,
    searchType: String? = null,
    filterKey: String? = null,
    exchange: String? = null,
    start: Int? = null,
): JSONObject = JSONObject().put("action", action).apply {
    value?.let { put("value", it) }
    requestID?.let { put("requestID", it) }
    listID?.let { put("listID", it) }
    // Symbols become a JSON array in list order.
    symbols?.let { put("symbols", JSONArray(it)) }
    searchType?.let { put("searchType", it) }
    filterKey?.let { put("filterKey", it) }
    exchange?.let { put("exchange", it) }
    start?.let { put("start", it) }
}
