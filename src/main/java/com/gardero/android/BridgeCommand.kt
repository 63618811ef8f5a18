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
    type: String? = null,
    filterKey: String? = null,
    exchange: String? = null,
    start: Int? = null,
    searchCategory: String? = null,
    searchFilterGroupID: String? = null,
): JSONObject = JSONObject().put("action", action).apply {
    value?.let { put("value", it) }
    requestID?.let { put("requestID", it) }
    listID?.let { put("listID", it) }
    // Symbols become a JSON array in list order.
    symbols?.let { put("symbols", JSONArray(it)) }
    // The search type goes out under "searchType", the key of the page's searchFilters reply.
    type?.let { put("searchType", it) }
    filterKey?.let { put("filterKey", it) }
    exchange?.let { put("exchange", it) }
    start?.let { put("start", it) }
    searchCategory?.let { put("searchCategory", it) }
    searchFilterGroupID?.let { put("searchFilterGroupID", it) }
}
