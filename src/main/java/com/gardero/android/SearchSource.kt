/*
 * Parses name/value pairs from a JSON array. Null input gives an empty list, and entries that are
 * not objects are skipped.
 */
package com.gardero.android

import org.json.JSONArray

data class SearchSource(val name: String, val value: String) {
    companion object { fun list(array: JSONArray?): List<SearchSource> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let { SearchSource(it.optString("name"), it.optString("value")) }
    } }
}
