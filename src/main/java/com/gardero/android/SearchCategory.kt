/*
 * Turns a JSON array of category objects into SearchCategory values, with each category's sources
 * parsed by SearchSource.list.
 */
package com.gardero.android

import org.json.JSONArray

data class SearchCategory(val name: String, val value: String, val sources: List<SearchSource> = emptyList()) {
    /**
     * A null array gives an empty list. Entries that are not objects are dropped, and missing
     * fields become empty strings.
     */
    companion object { fun list(array: JSONArray?): List<SearchCategory> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let {
            SearchCategory(it.optString("name"), it.optString("value"), SearchSource.list(it.optJSONArray("sources")))
        }
    } }
}
