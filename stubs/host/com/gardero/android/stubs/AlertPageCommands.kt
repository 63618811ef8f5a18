/*
 * The chart page stand-in's price alerts (part of the StandInPage stand-in for the chart web page).
 * "alerts" {value: {op, ids, id, form}} is answered as "alerts" {requestID, ok, message, alertState,
 * alertDraft?} from a small in-memory model and the current chart: ops state, draft (new for the
 * chart, or an alert's), study (a new alert on a chart study), save, enable, disable and delete
 * (by ids). Every change posts "alertsChanged". While an alert is active its conditions are checked
 * against the market service's prices (read through the app's fetch channel) now and every 5 s; a
 * met alert fires as "alertFired" with the event logged, and one with app push goes to the JPush
 * stand-in's cloud for the registration id the app sent ("pushToken"). A study's alert button asks
 * the app for the editor ("alertStudy").
 */
package com.gardero.android.stubs

import cn.jpush.android.api.PushCloud
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal val alertPageCommands: Map<String, PageCommand> = mapOf("alerts" to { command -> alerts(command) })

/** A study's alert button on the chart: the app opens the alert editor for that study ("alertStudy"). */
internal val alertPageButtons = mapOf<String, StandInPage.() -> Unit>(
    "alert" to { post("alertStudy", JSONObject().put("studyID", studies.objects().first().getString("id"))) }
)

private const val QUOTA = 20

/** One saved alert; [form] is the saved form with every condition written out and its summary. */
private class StandInAlert(val id: String, val symbol: String, val resolution: String, val createdAt: Int, var form: JSONObject) {
    var active = true
    var lastFiredAt: Int? = null
    /** Prices the checks read since the alert was saved or enabled, newest last. */
    val seen = mutableListOf<Double>()
    val conditions: List<JSONObject> get() = form.optJSONArray("conditions").objects()
}

/** A draft handed out: the alert it edits (null: a new one) and the chart it is for. */
private class DraftFor(val alert: String?, val symbol: String, val resolution: String)

private class AlertBook {
    val alerts = mutableListOf<StandInAlert>()
    val events = mutableListOf<JSONObject>()
    val drafts = mutableMapOf<String, DraftFor>()
    var nextAlert = 1
    var nextEvent = 1
    /** Generation of the running price checks; a new run ends the older one. */
    var checks = 0
}

private val operators = listOf(
    Triple("crossing", "穿过", "level"), Triple("crossing_up", "上穿", "level"), Triple("crossing_down", "下穿", "level"),
    Triple("greater", "大于", "level"), Triple("less", "小于", "level"),
    Triple("entering_channel", "进入通道", "channel"), Triple("exiting_channel", "离开通道", "channel"),
    Triple("moving_up", "上涨", "moving"), Triple("moving_down", "下跌", "moving"),
    Triple("moving_up_percent", "上涨 %", "moving"), Triple("moving_down_percent", "下跌 %", "moving"),
)
private val triggers = listOf(
    Triple("once", "仅一次", "触发后停用"), Triple("once_per_bar", "每根K线一次", "每个周期最多触发一次"),
    Triple("once_per_bar_close", "K线收盘时一次", "每个周期最多触发一次"), Triple("every_time", "每次", "每次满足都触发"),
)

private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

/** The study on the stand-in's chart with this id. */
private fun chartStudy(id: String) = studies.objects().firstOrNull { it.getString("id") == id }

/** The studies on the stand-in's chart: id, label, plots (id, label, value), events (id, label). */
private val studies = JSONArray()
    .put(study("rsi", "RSI", "RSI@tv-basicstudies", listOf(Triple("plot_0", "RSI", "50.00")), emptyList()))
    .put(study("macd", "MACD", "MACD@tv-basicstudies", listOf(Triple("macd", "MACD", "0.00"), Triple("signal", "信号线", "0.00")),
        listOf("golden_cross" to "金叉", "death_cross" to "死叉")))

private fun study(id: String, label: String, chartStudy: String, plots: List<Triple<String, String, String>>, events: List<Pair<String, String>>) =
    JSONObject().put("id", id).put("label", label).put("chartStudy", chartStudy)
        .put("plots", JSONArray(plots.map { (p, l, v) -> JSONObject().put("id", p).put("label", l).put("type", "line").put("value", v) }))
        .put("events", JSONArray(events.map { (e, l) -> JSONObject().put("id", e).put("label", l).put("type", "cross") }))

private fun StandInPage.book() = model("alerts") { AlertBook() }

private fun now() = (System.currentTimeMillis() / 1000).toInt()

private fun StandInPage.alerts(command: JSONObject) {
    val requestID = command.optString("requestID")
    val value = runCatching { JSONObject(command.optString("value")) }.getOrNull()
        ?: return reply(requestID, false, "无法识别的警报指令")
    val book = book()
    val ids = value.optJSONArray("ids").let { a -> (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.toSet() }
    val id = value.optString("id")
    when (val op = value.optString("op")) {
        "state" -> {
            reply(requestID, true)
            checkPrices()
        }
        "draft" -> {
            val alert = book.alerts.firstOrNull { it.id == id }
            if (id.isNotEmpty() && alert == null) return reply(requestID, false, "警报已不存在")
            val forSymbol = alert?.symbol ?: symbol
            quote(listOf(forSymbol)) { prices -> reply(requestID, true, draft = draft(alert, forSymbol, alert?.resolution ?: resolution, prices[forSymbol], null)) }
        }
        "study" -> {
            if (chartStudy(id) == null) return reply(requestID, false, "图表上没有这个指标")
            quote(listOf(symbol)) { prices -> reply(requestID, true, draft = draft(null, symbol, resolution, prices[symbol], id)) }
        }
        "save" -> save(requestID, value.optJSONObject("form") ?: JSONObject())
        "enable", "disable", "delete" -> {
            val hit = book.alerts.filter { it.id in ids }
            if (hit.isEmpty()) return reply(requestID, false, "没有找到这些警报")
            when (op) {
                "delete" -> book.alerts.removeAll(hit)
                else -> hit.forEach { it.active = op == "enable"; it.seen.clear() }
            }
            val verb = mapOf("enable" to "启用", "disable" to "停用", "delete" to "删除")[op]
            reply(requestID, true, "已${verb} ${hit.size} 个警报")
            post("alertsChanged")
            checkPrices()
        }
        else -> reply(requestID, false, "未知的警报操作：$op")
    }
}

private fun StandInPage.reply(requestID: String, ok: Boolean, message: String = "", draft: JSONObject? = null) {
    post("alerts", JSONObject().put("requestID", requestID).put("ok", ok).put("message", message)
        .put("alertState", alertState()).apply { draft?.let { put("alertDraft", it) } })
}

private fun StandInPage.alertState(): JSONObject {
    val book = book()
    return JSONObject().put("loggedIn", signedIn).put("error", "").put("quota", "已用 ${book.alerts.size} / $QUOTA")
        .put("chartResolution", resolution)
        .put("message", if (signedIn) "" else "未登录：警报只保存在本机")
        .put("alerts", JSONArray(book.alerts.map { alert ->
            JSONObject().put("id", alert.id).put("active", alert.active).put("onChart", alert.symbol == symbol)
                .put("resolution", alert.resolution).put("name", alert.form.optString("name"))
                .put("condition", alert.conditions.joinToString("，且 ") { it.optString("summary") })
                .put("symbolLabel", label(alert.symbol)).put("message", alert.form.optString("message"))
                .put("lastFiredAt", alert.lastFiredAt ?: JSONObject.NULL).put("createdAt", alert.createdAt)
        }))
        .put("events", JSONArray(book.events.take(200)))
}

/**
 * A draft for [alert] (its saved conditions, each with its index and summary) or for a new alert on
 * [symbol]: one price condition at the current price, or one on [studyID]'s first plot.
 */
private fun StandInPage.draft(alert: StandInAlert?, symbol: String, resolution: String, price: Double?, studyID: String?): JSONObject {
    val token = UUID.randomUUID().toString()
    book().drafts[token] = DraftFor(alert?.id, symbol, resolution)
    val priceText = price?.let { String.format(Locale.ROOT, "%.2f", it) }.orEmpty()
    val form = alert?.form ?: JSONObject().put("trigger", if (studyID != null) "once_per_bar_close" else "once")
        .put("openEnded", false).put("expiresAt", now() + 30 * 86_400).put("name", "").put("message", "")
        .put("notify", JSONObject().put("popup", true).put("sound", true).put("email", false)
            .put("appPush", pushToken != null).put("webhookOn", false).put("webhookUrl", ""))
    val conditions = when {
        alert != null -> JSONArray(alert.conditions.mapIndexed { index, c -> JSONObject(c.toString()).put("savedIndex", index) })
        studyID != null -> {
            val study = chartStudy(studyID)!!
            val plot = study.getJSONArray("plots").getJSONObject(0)
            JSONArray().put(JSONObject().put("kind", "indicator").put("study", studyID).put("studyLabel", study.getString("label"))
                .put("plot", plot.getString("id")).put("plotLabel", plot.getString("label")).put("operator", "crossing")
                .put("value", plot.getString("value")))
        }
        else -> JSONArray().put(JSONObject().put("kind", "price").put("operator", "crossing").put("value", priceText))
    }
    return JSONObject(form.toString()).put("token", token).put("editing", alert != null).put("symbolLabel", label(symbol))
        .put("resolution", resolution).put("resolutionText", resolutionText(resolution)).put("price", priceText)
        .put("channels", JSONArray(listOf("popup", "sound", "email", "appPush", "webhook")))
        .put("operators", JSONArray(operators.map { (id, label, kind) -> JSONObject().put("id", id).put("label", label).put("kind", kind) }))
        .put("triggerGroups", JSONArray().put(JSONObject().put("title", "触发方式").put("entries",
            JSONArray(triggers.map { (id, label, detail) -> JSONObject().put("id", id).put("label", label).put("detail", detail) }))))
        .put("defaults", JSONObject().put("priceTrigger", "once").put("indicatorTrigger", "once_per_bar_close"))
        .put("studies", studies).put("conditions", conditions)
}

/** Saves a form for the draft its token names: kept conditions taken from the alert, the rest checked. */
private fun StandInPage.save(requestID: String, form: JSONObject) {
    val book = book()
    val target = book.drafts[form.optString("token")] ?: return reply(requestID, false, "草稿已失效，请重新打开")
    val old = target.alert?.let { id -> book.alerts.firstOrNull { it.id == id } }
    if (target.alert != null && old == null) return reply(requestID, false, "警报已不存在")
    if (old == null && book.alerts.size >= QUOTA) return reply(requestID, false, "警报数量已达上限（$QUOTA）")
    val given = form.optJSONArray("conditions") ?: JSONArray()
    if (given.length() == 0 || given.length() > 5) return reply(requestID, false, "请设置 1 到 5 个条件")
    val conditions = JSONArray()
    for (index in 0 until given.length()) {
        val c = given.getJSONObject(index)
        val condition = if (c.optString("kind") == "keep") {
            old?.conditions?.getOrNull(c.optInt("savedIndex", -1)) ?: return reply(requestID, false, "条件 ${index + 1} 已不存在")
        } else {
            problem(c)?.let { return reply(requestID, false, "条件 ${index + 1}：$it") }
            JSONObject(c.toString()).apply { remove("savedIndex"); put("summary", summary(this)) }
        }
        conditions.put(condition)
    }
    val saved = JSONObject(form.toString()).put("conditions", conditions).apply { remove("token") }
    if (old != null) {
        old.form = saved
        old.active = true
        old.seen.clear()
    } else {
        book.alerts += StandInAlert("a${book.nextAlert++}", target.symbol, target.resolution, now(), saved)
    }
    book.drafts.remove(form.optString("token"))
    reply(requestID, true, if (old != null) "警报已保存" else "警报已创建")
    post("alertsChanged")
    checkPrices()
}

/** What is wrong with a written-out condition, or null. */
private fun problem(c: JSONObject): String? {
    fun number(key: String) = c.optString(key).trim().toDoubleOrNull()
    if (c.optString("kind") == "indicator") {
        val known = chartStudy(c.optString("study")) != null
        return when {
            !known -> "图表上没有这个指标"
            c.optString("eventId").isEmpty() && c.optString("comparisonPlot").isEmpty() && number("value") == null -> "数值无效"
            else -> null
        }
    }
    return when (operators.firstOrNull { it.first == c.optString("operator") }?.third) {
        null -> "不支持的条件"
        "channel" -> if (number("lower") == null || number("upper") == null) "通道上下限无效" else null
        "moving" -> if (number("amount") == null || (c.optString("bars").toIntOrNull() ?: 0) < 1) "幅度或K线数无效" else null
        else -> if (number("value") == null) "数值无效" else null
    }
}

private fun summary(c: JSONObject): String {
    val op = operators.firstOrNull { it.first == c.optString("operator") }
    val label = op?.second ?: c.optString("operator")
    if (c.optString("kind") == "indicator") {
        val study = chartStudy(c.optString("study"))!!
        val choices = { key: String -> study.getJSONArray(key).objects() }
        choices("events").firstOrNull { it.getString("id") == c.optString("eventId") }?.let { return "${study.getString("label")} · ${it.getString("label")}" }
        val plot = choices("plots").firstOrNull { it.getString("id") == c.optString("plot") }?.getString("label").orEmpty()
        val compare = choices("plots").firstOrNull { it.getString("id") == c.optString("comparisonPlot") }?.getString("label") ?: c.optString("value")
        return "${study.getString("label")} · $plot $label $compare"
    }
    return when (op?.third) {
        "channel" -> "价格 $label ${c.optString("lower")} – ${c.optString("upper")}"
        "moving" -> "价格 ${c.optString("bars")} 根K线内${label.replace("%", "").trim()} ${c.optString("amount")}${if (op.first.endsWith("_percent")) "%" else ""}"
        else -> "价格 $label ${c.optString("value")}"
    }
}

/** Reads the last prices of [symbols] from the market service through the app. */
private fun StandInPage.quote(symbols: List<String>, then: StandInPage.(Map<String, Double>) -> Unit) {
    val query = URLEncoder.encode(symbols.joinToString(","), "UTF-8")
    fetch("/__app__/${if (signedIn) "up" else "open"}/market/v1/market/quotes?symbols=$query") { status, body ->
        val list = if (status == 200) JSONObject(body).optJSONArray("quotes") else null
        then(list.objects().associate { it.getString("symbol") to it.getDouble("last") })
    }
}

/** Checks the active alerts now and every 5 s after, while one stays active; a newer run ends this one. */
private fun StandInPage.checkPrices(generation: Int = ++book().checks) {
    val book = book()
    val live = book.alerts.filter { it.active }
    if (generation != book.checks || live.isEmpty()) return
    quote(live.map { it.symbol }.distinct()) { prices ->
        if (generation != book.checks) return@quote
        val fired = JSONArray()
        var changed = false
        val time = now()
        for (alert in book.alerts.filter { it.active }) {
            val price = prices[alert.symbol] ?: continue
            alert.seen += price
            if (alert.seen.size > 200) alert.seen.removeAt(0)
            val expiresAt = alert.form.optInt("expiresAt")
            if (!alert.form.optBoolean("openEnded") && expiresAt in 1..time) {
                alert.active = false
                changed = true
            } else if (alert.conditions.all { met(it, alert.seen) } && due(alert, time)) {
                fired.put(fire(alert, price, time))
                changed = true
            }
        }
        if (fired.length() > 0) post("alertFired", JSONObject().put("alertEvents", fired))
        else if (changed) post("alertsChanged")
        later(5_000) { checkPrices(generation) }
    }
}

/** Whether a price condition holds for the prices seen, newest last; indicator values are not known here. */
private fun met(c: JSONObject, seen: List<Double>): Boolean {
    if (c.optString("kind") != "price") return false
    val price = seen.last()
    val before = seen.getOrNull(seen.size - 2)
    fun number(key: String) = c.optString(key).trim().toDoubleOrNull() ?: Double.NaN
    val value = number("value")
    val inside = { p: Double -> p in number("lower")..number("upper") }
    return when (val op = c.optString("operator")) {
        "greater" -> price > value
        "less" -> price < value
        "crossing_up" -> before != null && before < value && price >= value
        "crossing_down" -> before != null && before > value && price <= value
        "crossing" -> before != null && (before < value) != (price < value)
        "entering_channel" -> before != null && !inside(before) && inside(price)
        "exiting_channel" -> before != null && inside(before) && !inside(price)
        else -> {
            val bars = c.optString("bars").toIntOrNull() ?: 1
            val base = seen.getOrNull(seen.size - 1 - bars) ?: return false
            val move = if (op.startsWith("moving_up")) price - base else base - price
            if (op.endsWith("_percent")) move / base * 100 >= number("amount") else move >= number("amount")
        }
    }
}

/** "once" fires one time, the per-bar triggers once per period of the alert's resolution, "every_time" always. */
private fun due(alert: StandInAlert, time: Int): Boolean {
    val last = alert.lastFiredAt ?: return true
    return when (alert.form.optString("trigger")) {
        "every_time" -> true
        "once" -> false
        else -> time - last >= barSeconds(alert.resolution)
    }
}

private fun StandInPage.fire(alert: StandInAlert, price: Double, time: Int): JSONObject {
    val book = book()
    val notify = alert.form.optJSONObject("notify") ?: JSONObject()
    alert.lastFiredAt = time
    if (alert.form.optString("trigger") == "once") alert.active = false
    val name = alert.form.optString("name")
    val message = alert.form.optString("message").ifEmpty { alert.conditions.joinToString("，且 ") { it.optString("summary") } }
    val event = JSONObject().put("id", book.nextEvent++).put("alertID", alert.id).put("name", name)
        .put("symbolLabel", label(alert.symbol)).put("resolutionText", resolutionText(alert.resolution)).put("message", message)
        .put("price", String.format(Locale.ROOT, "%.2f", price))
        .put("webhook", if (notify.optBoolean("webhookOn")) notify.optString("webhookUrl") else "")
        .put("firedAt", time).put("popup", notify.optBoolean("popup", true)).put("sound", notify.optBoolean("sound", true))
    book.events.add(0, event)
    // The app sends its push token as the JSON PushRegistry.command builds.
    val token = pushToken?.let { runCatching { JSONObject(it).optString("token") }.getOrDefault(it) }
    if (notify.optBoolean("appPush") && !token.isNullOrEmpty()) {
        PushCloud.deliver(view.context, token, "price_alert", name.ifEmpty { label(alert.symbol) }, message)
    }
    return event
}

private fun label(symbol: String) = symbol.substringAfter(':')

private fun resolutionText(resolution: String): String {
    val minutes = resolution.toIntOrNull()
    if (minutes != null) return if (minutes % 60 == 0) "${minutes / 60}小时" else "${minutes}分钟"
    val unit = mapOf('S' to "秒", 'D' to "日", 'W' to "周", 'M' to "月")[resolution.lastOrNull()] ?: return resolution
    return resolution.dropLast(1).ifEmpty { "1" } + unit
}

private fun barSeconds(resolution: String): Int {
    resolution.toIntOrNull()?.let { return it * 60 }
    val count = resolution.dropLast(1).toIntOrNull() ?: 1
    return count * when (resolution.lastOrNull()) { 'S' -> 1; 'W' -> 604_800; 'M' -> 2_592_000; else -> 86_400 }
}
