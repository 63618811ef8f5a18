/*
 * The chart page stand-in's answers to the core's bridge commands (part of the StandInPage
 * stand-in for the chart web page): chart symbol and period with undo, save / discard against the
 * account's cloud copy, host state, the mini chart's preview bars and quotes from the market
 * service and the account info, all read through the app's fetch channel, logos on the data
 * service, cloud checks, resume, push token and logout. Replies are the message kinds
 * TradingSession.envelope() reads.
 */
package com.gardero.android.stubs

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal val corePageCommands: Map<String, PageCommand> = mapOf(
    "symbol" to { command -> command.optString("value").takeIf { it.isNotEmpty() }?.let { change(it, resolution) } },
    "resolution" to { command ->
        val value = command.optString("value")
        if (value in resolutions || value in customResolutions) change(symbol, value)
        else fail("resolution", "invalid_resolution", "不支持的周期：$value")
    },
    "undo" to { history.removeLastOrNull()?.let { (s, r) -> show(s, r); dirty = true } },
    "save" to {
        if (!signedIn) {
            fail("save", "login_required", "login required")
        } else {
            cloud = symbol to resolution
            dirty = false
            post("saved", JSONObject().put("syncStatus", syncStatus()))
        }
    },
    "discard" to {
        val (s, r) = cloud ?: ("SSE:000001" to "1D")
        dirty = false
        history.clear()
        show(s, r)
        post("discarded", JSONObject().put("syncStatus", syncStatus()))
    },
    "hostState" to { command -> hostMode = command.optString("value") },
    "previewVisible" to { command ->
        previewVisible = command.optString("value") == "1"
        sendPreview()
    },
    "quotes" to { command ->
        subscription.symbols = strings(command.optJSONArray("symbols"))
        subscription.generation++
        if (subscription.symbols.isNotEmpty()) pollQuotes(subscription.generation)
    },
    "quotesOnce" to { command -> readQuotes(strings(command.optJSONArray("symbols"))) { } },
    "logos" to { command ->
        val symbols = strings(command.optJSONArray("symbols"))
        val logos = JSONObject()
        // Listed instruments have a logo on the data service; headers ("###...") and names without
        // a ticker have none.
        symbols.filter { StubMarket.ticker.matches(it) }.forEach {
            logos.put(it, "https://${StubServer.DATA_HOST}/logos/${StubMarket.logoName(it)}.png")
        }
        post("logos", JSONObject().put("logos", logos).put("logoSymbols", JSONArray(symbols)))
    },
    "cloudCheck" to { post("sync", JSONObject().put("syncStatus", syncStatus())) },
    "accountInfo" to { readAccount() },
    "resume" to {
        if (subscription.symbols.isNotEmpty()) readQuotes(subscription.symbols) { }
        post("sync", JSONObject().put("syncStatus", syncStatus()))
    },
    "pushToken" to { command -> pushToken = command.optString("value").ifEmpty { null } },
    "logout" to {
        fetch("/__app__/auth/logout", "POST", "{}") { _, _ ->
            cloud = null
            reload()
        }
    },
)

/** The symbols the app wants streamed; [generation] ends the polls of an older request. */
private class Subscription(var symbols: List<String> = emptyList(), var generation: Int = 0)

private val StandInPage.subscription get() = model("quotes") { Subscription() }

/** The market service's [route] (with its query) through the app, signed once someone is signed in. */
internal fun StandInPage.market(route: String) = "/__app__/${if (signedIn) "up" else "open"}/market/v1/market/$route"

internal fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

private fun strings(array: JSONArray?): List<String> =
    (0 until (array?.length() ?: 0)).mapNotNull { array!!.optString(it).takeIf(String::isNotEmpty) }

private fun StandInPage.syncStatus(): String = when {
    !signedIn -> "local"
    dirty -> "unsaved"
    else -> "synced"
}

/** A chart change the user made: remembered for undo and marked unsaved. */
private fun StandInPage.change(newSymbol: String, newResolution: String) {
    if (newSymbol == symbol && newResolution == resolution) return
    history.addLast(symbol to resolution)
    dirty = true
    show(newSymbol, newResolution)
}

private fun StandInPage.show(newSymbol: String, newResolution: String) {
    symbol = newSymbol
    resolution = newResolution
    postState()
    sendPreview()
}

/** The mini chart: the closes of the chart's last 60 bars of its period, read from the market service. */
private fun StandInPage.sendPreview() {
    if (!previewVisible) return
    val (shown, period) = symbol to resolution
    fetch(market("bars?symbol=${encode(shown)}&resolution=${encode(period)}&count=60")) { status, body ->
        val bars = (if (status == 200) JSONObject(body).optJSONArray("bars") else null) ?: return@fetch
        post("preview", JSONObject().put("previewSymbol", shown).put("previewResolution", period)
            .put("preview", JSONArray((0 until bars.length()).map { bars.getJSONObject(it).getDouble("close") })))
    }
}

/** Streams the subscribed quotes every 5 s while the app is in front and the request stands. */
private fun StandInPage.pollQuotes(generation: Int) {
    if (generation != subscription.generation) return
    if (hostMode != "background") readQuotes(subscription.symbols) { }
    later(5_000) { pollQuotes(generation) }
}

/**
 * Reads quotes from the market service through the app (signed once someone is signed in) and
 * posts them as "quotes", or "quoteError" when none came back.
 */
private fun StandInPage.readQuotes(symbols: List<String>, then: StandInPage.() -> Unit) {
    if (symbols.isEmpty()) return
    fetch(market("quotes?symbols=${encode(symbols.joinToString(","))}")) { status, body ->
        val list = if (status == 200) JSONObject(body).optJSONArray("quotes") else null
        if (list == null || list.length() == 0) {
            post("quoteError", JSONObject().put("message", "quotes unavailable ($status)"))
            return@fetch
        }
        val quotes = JSONArray()
        for (index in 0 until list.length()) {
            val quote = list.getJSONObject(index)
            val last = quote.getDouble("last")
            val percent = quote.getDouble("changePercent")
            quotes.put(
                JSONObject().put("symbol", quote.getString("symbol")).put("last", last).put("changePercent", percent)
                    .put("priceText", String.format(Locale.ROOT, "%.2f", last))
                    .put("changeText", String.format(Locale.ROOT, "%+.2f%%", percent))
                    .put("metrics", JSONArray().put(
                        JSONObject().put("id", "change").put("text", String.format(Locale.ROOT, "%+.2f", quote.getDouble("change")))
                            .put("value", quote.getDouble("change"))
                    ))
            )
        }
        post("quotes", JSONObject().put("quoteStale", false).put("quotes", quotes))
        then()
    }
}

/** The account line: who /__app__/session says is signed in, with name and plan from the account service. */
private fun StandInPage.readAccount() {
    fun account(signedIn: Boolean, name: String = "", membership: String = "") = post(
        "account",
        JSONObject().put("account", JSONObject().put("signedIn", signedIn).put("displayName", name).put("membership", membership))
    )
    fetch("/__app__/session") { status, body ->
        if (status != 200) return@fetch
        if (!JSONObject(body).optBoolean("signed_in")) return@fetch account(false)
        fetch("/__app__/up/account/account/me") { meStatus, meBody ->
            when (meStatus) {
                200 -> JSONObject(meBody).getJSONObject("user").let { user ->
                    val plan = user.optString("membership")
                    account(true, user.optString("display_name"), if (plan.isEmpty()) "" else "当前权益：$plan")
                }
                // The app dropped a login the service no longer takes.
                401, 403 -> account(false)
                else -> post("pageLog", JSONObject().put("message", "account unavailable ($meStatus)"))
            }
        }
    }
}
