/*
 * The chart page stand-in's answers to the analysis area's commands (part of the StandInPage
 * stand-in for the chart web page): the chart layout and its sync switches, study templates
 * (list / save / apply / delete on the page's own list), custom periods, symbol search with its
 * categories and filter groups, read from the market service through the app's fetch channel, a
 * new layout, and the hub's tool keys that open the page's own dialogs. Replies are the message
 * kinds TradingSession reads.
 */
package com.gardero.android.stubs

import org.json.JSONArray
import org.json.JSONObject

private val categories = listOf("全部" to "", "股票" to "stock", "指数" to "index", "基金" to "fund")
private const val PAGE = 10

/** One template: the scopes it was saved with and what they held. */
private class Template(val symbol: String?, val resolution: String?)

/** What this area keeps in the page's model. */
private class AnalysisModel {
    val templates = linkedMapOf("均线组合" to Template(null, null))
    /** The exchange filter's value by search type; null is no filter. */
    val exchange = mutableMapOf<String, String?>()
}

private val StandInPage.analysis get() = model("analysis") { AnalysisModel() }

/**
 * How many charts a layout key shows: "s" one, "2-3-l" and "4s-l" the sum of their parts' leading
 * counts, "6c" its leading count.
 */
private fun chartCount(layout: String): Int? = when {
    layout == "s" -> 1
    '-' in layout -> layout.split('-').mapNotNull { it.takeWhile(Char::isDigit).toIntOrNull() }.sum().takeIf { it > 1 }
    else -> layout.takeWhile(Char::isDigit).toIntOrNull()?.takeIf { it in 2..8 }
}

/** A period the page takes: minutes up to a day, or a count of D / W / M. */
private val period = Regex("[1-9][0-9]{0,3}|[1-9][0-9]{0,2}[DWM]")

private fun StandInPage.addPeriod(value: String): Boolean {
    if (!period.matches(value)) return false
    if (value !in resolutions && value !in customResolutions) customResolutions += value
    return true
}

private fun StandInPage.removePeriod(value: String) {
    if (!customResolutions.remove(value)) return
    if (resolution == value) resolution = "1D"
}

private fun StandInPage.filterGroups(type: String) = JSONArray().put(
    JSONObject().put("id", "exchange").put("name", "交易所").put("value", analysis.exchange[type] ?: JSONObject.NULL)
        .put("options", JSONArray(listOf("全部交易所" to "", "上交所" to "SSE", "深交所" to "SZSE").map { (name, value) ->
            JSONObject().put("name", name).put("value", value)
        }))
)

private fun StandInPage.postFilters(type: String) =
    post("searchFilters", JSONObject().put("searchType", type).put("filterGroups", filterGroups(type)))

private fun StandInPage.studyTemplates(command: JSONObject) {
    val request = try {
        JSONObject(command.optString("value"))
    } catch (_: Exception) {
        JSONObject()
    }
    val templates = analysis.templates
    val name = request.optString("name").trim()
    val failure = when (request.optString("op")) {
        "list" -> null
        "save" -> if (name.isEmpty()) "模板名称不能为空。" else {
            templates[name] = Template(
                symbol.takeIf { request.optBoolean("saveSymbol") },
                resolution.takeIf { request.optBoolean("saveInterval") }
            )
            null
        }
        "apply" -> {
            val template = templates[name]
            if (template != null && (template.symbol != null || template.resolution != null)) {
                symbol = template.symbol ?: symbol
                resolution = template.resolution ?: resolution
                dirty = true
                postState()
            }
            if (template == null) "没有这个模板：$name" else null
        }
        "delete", "remove" -> if (templates.remove(name) == null) "没有这个模板：$name" else null
        else -> "不支持的操作"
    }
    post(
        "studyTemplates",
        JSONObject().put("requestID", command.optString("requestID")).put("ok", failure == null)
            .put("message", failure.orEmpty()).put("templates", JSONArray(templates.keys.toList()))
    )
}

private fun StandInPage.search(command: JSONObject) {
    val type = command.optString("searchType")
    val start = command.optInt("start").coerceAtLeast(0)
    val query = "query=${encode(command.optString("value"))}&type=${encode(type)}&exchange=${encode(analysis.exchange[type].orEmpty())}"
    fetch(market("search?$query&start=$start&limit=$PAGE")) { status, body ->
        val found = if (status == 200) JSONObject(body) else null
        val results = found?.optJSONArray("results")
        if (results == null) return@fetch post(
            "error", JSONObject().put("action", "search").put("requestID", command.optString("requestID"))
                .put("code", "search_unavailable").put("message", "search unavailable ($status)")
        )
        post(
            "search",
            JSONObject().put("requestID", command.optString("requestID")).put("start", start)
                .put("remaining", found.optBoolean("remaining"))
                .put("results", JSONArray((0 until results.length()).map { results.getJSONObject(it) }.map {
                    JSONObject().put("symbol", it.getString("symbol")).put("description", it.getString("name")).put("exchange", it.getString("exchange"))
                }))
        )
    }
}

internal val analysisPageCommands: Map<String, PageCommand> = mapOf<String, PageCommand>(
    "layout" to { command ->
        val key = command.optString("value")
        val count = chartCount(key)
        if (count == null) {
            fail("layout", "invalid_layout", "不支持的布局：$key")
        } else {
            layout = JSONObject(layout.toString()).put("layout", key).put("count", count)
                .put("active", layout.optInt("active").coerceAtMost(count - 1))
            dirty = true
            postState()
        }
    },
    "layoutSync" to { command ->
        val sync = layout.optJSONObject("sync") ?: JSONObject().also { layout.put("sync", it) }
        val field = command.optString("value")
        sync.put(field, !sync.optBoolean(field))
        postState()
    },
    "syncKeys" to { command ->
        val keys = try {
            JSONArray(command.optString("value")).let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
        } catch (_: Exception) {
            emptySet()
        }
        val sync = layout.optJSONObject("sync") ?: JSONObject()
        layout.put("sync", JSONObject().apply { (sync.keys().asSequence() + keys).toSet().forEach { put(it, it in keys) } })
        postState()
    },
    "newLayout" to {
        layout = JSONObject(layout.toString()).put("layout", "s").put("count", 1).put("active", 0)
        dirty = true
        postState()
    },
    "studyTemplates" to { command -> studyTemplates(command) },
    "addCustomResolution" to { command ->
        if (addPeriod(command.optString("value"))) postState()
        else fail("addCustomResolution", "invalid_resolution", "不支持的周期")
    },
    "removeCustomResolution" to { command ->
        removePeriod(command.optString("value"))
        postState()
    },
    // "+v" adds the period and switches to it, "-v" removes it.
    "customResolution" to { command ->
        val change = command.optString("value")
        val value = change.drop(1)
        when {
            change.startsWith("-") -> removePeriod(value)
            change.startsWith("+") && addPeriod(value) -> resolution = value
            else -> fail("customResolution", "invalid_resolution", "不支持的周期")
        }
        postState()
    },
    "searchConfig" to { command ->
        val type = command.optString("searchCategory")
        post("searchConfig", JSONObject().put("searchCategories", JSONArray(categories.map { (name, value) ->
            JSONObject().put("name", name).put("value", value)
        })))
        postFilters(type)
    },
    "searchFilter" to { command ->
        val type = command.optString("searchCategory")
        if (command.optString("searchFilterGroupID") != "exchange") {
            fail("searchFilter", "invalid_filter", "没有这个筛选")
        } else {
            analysis.exchange[type] = command.optString("value").ifEmpty { null }
            postFilters(type)
        }
    },
    "search" to { command -> search(command) },
) + listOf("buySell", "replay", "macro", "sync", "settings", "shareSnapshot", "multiWindow").associateWith { openPageDialog }
