/*
 * The chart page stand-in's answers to the drawing-tools panel and the indicator picker (part of
 * the StandInPage stand-in for the chart web page). "drawingTools" ops change the drawing flags and
 * favourites and answer with the state after the op; "drawingTool" picks the chart's tool (a
 * drawing tool places one drawing, which stays selected, zoom zooms in one step, the eraser takes a
 * drawing away); "deleteSelected" removes the selected drawing; "indicatorPicker" ops (catalog,
 * favorite, hide, restore, add, delete) change a small indicator catalogue and answer with it.
 * Replies are the message kinds TradingSession.envelope() reads.
 */
package com.gardero.android.stubs

import org.json.JSONArray
import org.json.JSONObject

/** The chart's drawing state as the page keeps it. */
class DrawingModel {
    var stayInDrawingMode = false
    var lockAll = false
    var drawingsHidden = false
    var indicatorsHidden = false
    var magnet = false
    var magnetMode = "weak"
    var drawingCount = 0
    /** The drawing placed last is selected until it, or every drawing, goes. */
    var selected = false
    var zoomSteps = 0
    var favoritesBar = false
    var tool: String? = null
    val favorites = mutableListOf("LineToolTrendLine")

    fun toJson(indicators: Int): JSONObject = JSONObject().put("stayInDrawingMode", stayInDrawingMode)
        .put("lockAll", lockAll).put("drawingsHidden", drawingsHidden).put("indicatorsHidden", indicatorsHidden)
        .put("magnet", if (magnet) magnetMode else "off").put("magnetMode", magnetMode)
        .put("drawingCount", drawingCount).put("indicatorCount", indicators).put("canZoomOut", zoomSteps > 0)
        .put("favorites", JSONArray(favorites)).put("favoritesBar", favoritesBar)
}

/** The indicator catalogue: tabs in groups, their rows, favourites, hidden rows and the chart's indicators. */
class IndicatorModel {
    class Tab(val key: String, val label: String, val locked: Boolean = false, val canDelete: Boolean = false, val canHide: Boolean = false)
    class Row(val key: String, val name: String, val author: String? = null, val likes: String? = null)

    val groups = listOf(
        "我的" to listOf(Tab("favorite", "收藏"), Tab("mine", "我的脚本", canDelete = true)),
        "精选" to listOf(Tab("editor", "编辑精选", canHide = true), Tab("tv_hot", "热门", canHide = true)),
        "社区" to listOf(Tab("invite", "邀请制", locked = true)),
    )
    val rows = mutableMapOf(
        "mine" to mutableListOf(Row("my-ma", "我的均线"), Row("my-band", "我的通道")),
        "editor" to mutableListOf(Row("rsi", "RSI 相对强弱指数", "编辑部", "1.2万"), Row("macd", "MACD 指数平滑异同移动平均线", "编辑部", "9800")),
        "tv_hot" to mutableListOf(Row("boll", "布林带", "热门作者", "3.4万"), Row("kdj", "KDJ 随机指标", "热门作者", "2.1万")),
        "invite" to mutableListOf(Row("vip", "会员趋势")),
    )
    val favorites = mutableSetOf("rsi")
    val hidden = mutableMapOf<String, MutableSet<String>>()
    val onChart = mutableListOf<String>()

    private fun tab(key: String) = groups.flatMap { it.second }.firstOrNull { it.key == key }
    private fun row(key: String) = rows.values.flatten().firstOrNull { it.key == key }

    fun toJson(): JSONObject {
        val lists = JSONObject()
        fun rowJson(row: Row) = JSONObject().put("key", row.key).put("name", row.name).put("favorite", row.key in favorites)
            .apply { row.author?.let { put("author", it) }; row.likes?.let { put("likes", it) } }
        // The favourites tab lists every favourite once, in catalogue order.
        lists.put("favorite", JSONArray(rows.values.flatten().distinctBy { it.key }.filter { it.key in favorites }.map(::rowJson)))
        rows.forEach { (tab, list) -> lists.put(tab, JSONArray(list.filter { it.key !in hidden[tab].orEmpty() }.map(::rowJson))) }
        return JSONObject().put("paid", false).put("stale", false).put("inviteError", "")
            .put("hiddenEditor", hidden["editor"].orEmpty().size).put("hiddenHot", hidden["tv_hot"].orEmpty().size)
            .put("lists", lists)
            .put("groups", JSONArray(groups.map { (label, tabs) ->
                JSONObject().put("label", label).put("tabs", JSONArray(tabs.map {
                    JSONObject().put("key", it.key).put("label", it.label).put("icon", it.key).put("locked", it.locked)
                        .put("canDelete", it.canDelete).put("canHide", it.canHide)
                }))
            }))
    }

    /** Runs one picker op; the answer is null when it worked, else the page's message. */
    fun run(op: String, key: String, tabKey: String): String? {
        val tab = tab(tabKey)
        when (op) {
            "catalog" -> {}
            "favorite" -> {
                if (row(key) == null) return "没有这个指标"
                if (!favorites.remove(key)) favorites += key
            }
            "hide" -> {
                if (tab?.canHide != true || rows[tabKey].orEmpty().none { it.key == key }) return "这个指标不能移除"
                hidden.getOrPut(tabKey) { mutableSetOf() } += key
            }
            "restore" -> hidden.clear()
            "add" -> onChart += (row(key) ?: return "没有这个指标").name
            "delete" -> {
                if (tab?.canDelete != true || rows[tabKey]?.removeAll { it.key == key } != true) return "这个指标不能删除"
                favorites -= key
            }
            else -> return "不支持的操作：$op"
        }
        return null
    }
}

internal val drawingPageCommands: Map<String, PageCommand> = mapOf(
    "drawingTools" to { command ->
        val drawing = model("drawing") { DrawingModel() }
        val indicators = model("indicators") { IndicatorModel() }
        val op = command.optString("value")
        val known = when {
            op == "state" -> true
            op == "favoritesBar" -> true.also { drawing.favoritesBar = !drawing.favoritesBar }
            op == "stayInDrawingMode" -> true.also { drawing.stayInDrawingMode = !drawing.stayInDrawingMode }
            op == "lockAll" -> true.also { drawing.lockAll = !drawing.lockAll }
            op == "magnet" -> true.also { drawing.magnet = !drawing.magnet }
            op == "magnetMode:weak" || op == "magnetMode:strong" -> true.also { drawing.magnetMode = op.substringAfter(':') }
            op == "zoomOut" -> (drawing.zoomSteps > 0).also { if (it) drawing.zoomSteps-- }
            op == "hideDrawings" -> true.also { drawing.drawingsHidden = !drawing.drawingsHidden }
            op == "hideIndicators" -> true.also { drawing.indicatorsHidden = !drawing.indicatorsHidden }
            op == "hideAll" -> true.also {
                val hide = !(drawing.drawingsHidden && drawing.indicatorsHidden)
                drawing.drawingsHidden = hide
                drawing.indicatorsHidden = hide
            }
            op == "removeDrawings" -> true.also { drawing.drawingCount = 0; drawing.selected = false }
            op == "removeIndicators" -> true.also { indicators.onChart.clear() }
            op == "removeAll" -> true.also { drawing.drawingCount = 0; drawing.selected = false; indicators.onChart.clear() }
            op.startsWith("favorite:") -> true.also {
                val name = op.substringAfter(':')
                if (!drawing.favorites.remove(name)) drawing.favorites += name
            }
            else -> false
        }
        if (known) {
            post("drawingTools", JSONObject().put("requestID", command.optString("requestID"))
                .put("drawingTools", drawing.toJson(indicators.onChart.size)))
        } else {
            post("error", JSONObject().put("action", "drawingTools").put("requestID", command.optString("requestID"))
                .put("code", "invalid_op").put("message", "不支持的绘图操作：$op"))
        }
    },
    "drawingTool" to { command ->
        val drawing = model("drawing") { DrawingModel() }
        val tool = command.optString("value")
        drawing.tool = tool
        when (tool) {
            "zoom" -> drawing.zoomSteps++
            "eraser" -> if (drawing.drawingCount > 0) {
                drawing.drawingCount--
                drawing.selected = false
            }
            "measure" -> {}
            else -> {
                drawing.drawingCount++
                drawing.selected = true
            }
        }
    },
    "deleteSelected" to {
        val drawing = model("drawing") { DrawingModel() }
        if (drawing.selected) {
            drawing.drawingCount--
            drawing.selected = false
        }
    },
    "indicatorPicker" to { command ->
        val indicators = model("indicators") { IndicatorModel() }
        val request = try {
            JSONObject(command.optString("value"))
        } catch (_: Exception) {
            JSONObject()
        }
        val failure = indicators.run(request.optString("op"), request.optString("key"), request.optString("tab"))
        post("indicatorPicker", JSONObject().put("requestID", command.optString("requestID"))
            .put("ok", failure == null).put("message", failure.orEmpty()).put("catalog", indicators.toJson()))
    },
)
