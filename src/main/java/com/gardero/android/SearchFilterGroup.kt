/*
 * Parses filter groups from JSON, each with a current value and its options, and derives a display
 * label from the current selection.
 */
package com.gardero.android

import org.json.JSONArray

data class SearchFilterGroup(
    val id: String,
    val name: String,
    val value: String?,
    val options: List<SearchSource>,
) {
    /**
     * Shows the name of the option whose value equals value. With no match, including a null
     * value, it falls back to the group's own name.
     */
    val label: String get() = options.find { it.value == value }?.name ?: name

    companion object {
        fun list(array: JSONArray?): List<SearchFilterGroup> = if (array == null) emptyList() else (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { item ->
                SearchFilterGroup(
                    item.optString("id"),
                    item.optString("name"),
                    item.optStringOrNull("value"),
                    SearchSource.list(item.optJSONArray("options")),
                )
            }
        }
    }
}
