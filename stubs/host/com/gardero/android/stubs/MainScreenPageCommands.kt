/*
 * The chart page stand-in's answers to the main screen's commands (part of the StandInPage
 * stand-in for the chart web page): adding a symbol to a watchlist and removing it, renaming a
 * watchlist group and opening or closing it, redo after undo, the theme, and the tiles that open
 * the page's own dialogs. The watchlists' groups and colour marks and the display settings live in
 * the page's model here and go out in every "state", with each symbol's name as the market service
 * gives it, read through the app's fetch channel.
 */
package com.gardero.android.stubs

import org.json.JSONArray
import org.json.JSONObject

/** What the page knows of the watchlists beyond their symbols, kept like the rest of its model. */
private class WatchlistExtras {
    /** Names by symbol as the market service gave them; "" for a symbol it does not list. */
    val names = mutableMapOf<String, String>()
    /** Symbols whose names are being read. */
    val naming = mutableSetOf<String>()
    /** Groups by list id: id, name, the symbol that opens the group, expanded. */
    val groups = mutableMapOf("default" to mutableListOf(Group("g1", "深市", "SZSE:399001", true)))
    /** Colour marks by list id, symbol to #RRGGBB. */
    val marks = mutableMapOf("default" to mutableMapOf("SSE:600519" to "#ff5252"))
    /** Chart states undone, newest last, for redo. */
    val redo = ArrayDeque<Pair<String, String>>()
}

private class Group(val id: String, var name: String, var anchor: String, var expanded: Boolean)

private val StandInPage.extras get() = model("watchlists") { WatchlistExtras() }

/** The state keys this area adds: the lists with their names, groups and marks, and the display. */
internal val mainScreenStateFields: Map<String, StandInPage.() -> Any> = mapOf(
    "lists" to {
        readNames(lists.flatMap { it.symbols })
        JSONArray(lists.map { list ->
            list.toJson()
                .put("items", JSONArray(list.symbols.distinct().mapNotNull { s ->
                    extras.names[s]?.takeIf { it.isNotEmpty() }?.let { JSONObject().put("symbol", s).put("name", it) }
                }))
                .put("groups", JSONArray(extras.groups[list.id].orEmpty().map {
                    JSONObject().put("id", it.id).put("name", it.name).put("anchor", it.anchor).put("expanded", it.expanded)
                }))
                .put("marks", JSONObject(extras.marks[list.id].orEmpty().toMap()))
        })
    },
    "watchlistDisplay" to {
        JSONObject().put("nameMode", "both").put("metrics", JSONArray(listOf("change"))).put("showLogo", true)
            .put("reverseColors", false).put("fields", JSONArray().put(JSONObject().put("id", "change").put("label", "涨跌")))
    },
)

/** Reads the names of the [symbols] not named yet from the market service, then shows the lists again. */
private fun StandInPage.readNames(symbols: List<String>) {
    val unnamed = symbols.filter { StubMarket.ticker.matches(it) && it !in extras.names && it !in extras.naming }.distinct()
    if (unnamed.isEmpty()) return
    extras.naming += unnamed
    fetch(market("symbols?symbols=${encode(unnamed.joinToString(","))}")) { status, body ->
        extras.naming -= unnamed.toSet()
        val named = (if (status == 200) JSONObject(body).optJSONArray("symbols") else null) ?: return@fetch
        for (index in 0 until named.length()) named.getJSONObject(index).let { extras.names[it.getString("symbol")] = it.getString("name") }
        unnamed.forEach { extras.names.putIfAbsent(it, "") }
        postState()
    }
}

private fun StandInPage.list(command: JSONObject): StandInPage.Watchlist? {
    val id = command.optString("listID").ifEmpty { activeListID }
    return lists.firstOrNull { it.id == id }
}

/** A core handler that first notes the chart it leaves: undo keeps it for redo, a new choice drops redo. */
private fun chartChange(action: String, undoing: Boolean): PageCommand = { command ->
    val before = symbol to resolution
    corePageCommands.getValue(action)(this, command)
    if (before != symbol to resolution) {
        if (undoing) extras.redo.addLast(before) else extras.redo.clear()
    }
}

internal val mainScreenPageCommands: Map<String, PageCommand> = mapOf<String, PageCommand>(
    "add" to { command ->
        val symbol = command.optString("value")
        val list = list(command)
        if (list == null || symbol.isEmpty()) {
            fail("add", "watchlist_unavailable", "no such list")
        } else {
            if (symbol !in list.symbols) list.symbols += symbol
            postState()
            post("result", JSONObject().put("action", "add"))
        }
    },
    "remove" to { command ->
        val symbol = command.optString("value")
        val list = list(command)
        if (list == null || symbol !in list.symbols) {
            fail("remove", "watchlist_unavailable", "not in the list")
        } else {
            // A group that opened at the removed symbol opens at the next one, or goes with it.
            val after = list.symbols.getOrNull(list.symbols.indexOf(symbol) + 1)
            list.symbols.removeAll { it == symbol }
            extras.marks[list.id]?.remove(symbol)
            extras.groups[list.id]?.let { groups ->
                groups.filter { it.anchor == symbol }.forEach { group -> if (after != null && groups.none { it.anchor == after }) group.anchor = after else groups -= group }
            }
            postState()
            post("result", JSONObject().put("action", "remove"))
        }
    },
    "watchlistGroup" to { command ->
        val change = try {
            JSONObject(command.optString("value"))
        } catch (_: Exception) {
            JSONObject()
        }
        val group = list(command)?.let { extras.groups[it.id] }?.firstOrNull { it.id == change.optString("groupID") }
        val name = change.optString("name").trim()
        when {
            group == null -> fail("watchlistGroup", "group_not_found", "no such group")
            change.optString("op") == "rename" && name.isNotEmpty() -> {
                group.name = name.take(40)
                postState()
            }
            change.optString("op") == "expand" && change.has("expanded") -> {
                group.expanded = change.optBoolean("expanded")
                postState()
            }
            else -> fail("watchlistGroup", "invalid_group_change", "cannot ${change.optString("op")}")
        }
    },
    "symbol" to chartChange("symbol", undoing = false),
    "resolution" to chartChange("resolution", undoing = false),
    "undo" to chartChange("undo", undoing = true),
    "redo" to {
        extras.redo.removeLastOrNull()?.let { (s, r) ->
            history.addLast(symbol to resolution)
            symbol = s
            resolution = r
            dirty = true
            postState()
        }
    },
    "theme" to {
        theme = if (theme == "dark") "light" else "dark"
        postState()
    },
) + listOf("chartSettings", "compare", "openChart").associateWith { openPageDialog }
