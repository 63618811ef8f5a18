/*
 * Holds an indicator catalog parsed from JSON: groups of tabs, row lists keyed by tab, hidden-row
 * counts and flags. `from` builds it once; `rows`, `tab` and `hiddenCount` then read it. `search`
 * scans every unlocked tab except favorite and keeps the first match for each row key, in group
 * and tab order.
 */
package com.gardero.android

import org.json.JSONObject

data class IndicatorCatalog(
    val paid: Boolean,
    val groups: List<Group>,
    val lists: Map<String, List<Row>>,
    val hiddenEditor: Int,
    val hiddenHot: Int,
    val stale: Boolean,
    val inviteError: String,
) {
    data class Tab(
        val key: String, val label: String, val icon: String,
        val locked: Boolean, val canDelete: Boolean, val canHide: Boolean,
    )
    data class Group(val label: String, val tabs: List<Tab>)
    data class Row(
        val key: String, val name: String, val favorite: Boolean,
        val author: String? = null, val likes: String? = null,
    ) {
        fun matches(text: String) =
            name.contains(text, ignoreCase = true) ||
                (author?.contains(text, ignoreCase = true) == true)
    }

    fun rows(tab: String): List<Row> = lists[tab].orEmpty()

    /**
     * Only the editor and tv_hot tabs report hidden rows; any other key yields 0.
     */
    fun hiddenCount(tab: String): Int = when (tab) {
        "editor" -> hiddenEditor
        "tv_hot" -> hiddenHot
        else -> 0
    }

    /**
     * Flattens all groups on every call; if two tabs share a key, the first in group order wins.
     */
    fun tab(key: String): Tab? = groups.flatMap { it.tabs }.firstOrNull { it.key == key }

    fun search(query: String): List<Pair<Tab, Row>> {
        val text = query.trim()
        // A blank or whitespace-only query returns nothing instead of matching every row.
        if (text.isEmpty()) return emptyList()
        val seen = mutableSetOf<String>()
        val rows = mutableListOf<Pair<Tab, Row>>()
        // Tabs are visited in group order, so a row key listed under several tabs is reported only
        // with the earliest tab where it matches.
        groups.flatMap { it.tabs }.forEach { tab ->
            if (tab.key != "favorite" && !tab.locked) {
                rows(tab.key).forEach { row ->
                    // A key is only claimed once a row under it has matched
                    if (row.key !in seen && row.matches(text)) {
                        seen.add(row.key)
                        rows += tab to row
                    }
                }
            }
        }
        return rows
    }

    companion object {
        /**
         * Every field is read with opt calls, so absent keys fall back to false, 0, empty strings
         * or empty lists, and array entries that aren't objects are dropped.
         */
        fun from(o: JSONObject): IndicatorCatalog {
            val groups = o.optJSONArray("groups")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            }?.map { g ->
                Group(
                    g.optString("label"),
                    g.optJSONArray("tabs")?.let { arr ->
                        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    }?.map { t ->
                        Tab(
                            t.optString("key"), t.optString("label"), t.optString("icon"),
                            t.optBoolean("locked"), t.optBoolean("canDelete"), t.optBoolean("canHide"),
                        )
                    }.orEmpty(),
                )
            }.orEmpty()
            val lists = HashMap<String, List<Row>>()
            o.optJSONObject("lists")?.let { all ->
                val keys = all.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A list value that isn't an array is skipped, leaving that tab with no rows.
                    all.optJSONArray(key)?.let { rows ->
                        lists[key] = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.map { Row(it.optString("key"), it.optString("name"), it.optBoolean("favorite"), it.optStringOrNull("author"), it.optStringOrNull("likes")) }
                    }
                }
            }
            return IndicatorCatalog(o.optBoolean("paid"), groups, lists, o.optInt("hiddenEditor"), o.optInt("hiddenHot"), o.optBoolean("stale"), o.optString("inviteError"))
        }
    }
}
