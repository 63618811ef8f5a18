/*
 * One symbol search result from the page's "search" replies. list drops entries that are not
 * objects or have no symbol; missing texts become empty strings.
 */
package com.gardero.android

import org.json.JSONArray

data class SymbolMatch(
    val symbol: String,
    val description: String = "",
    val exchange: String = "",
) {
    companion object {
        fun list(array: JSONArray?): List<SymbolMatch> = array.objects().mapNotNull {
            val symbol = it.optString("symbol").ifEmpty { return@mapNotNull null }
            SymbolMatch(symbol, it.optString("description"), it.optString("exchange"))
        }
    }
}
