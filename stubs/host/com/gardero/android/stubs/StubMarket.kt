/*
 * Stands in for the market service (stream.vendorchat.example under /app-market) and the data
 * service's logos (data.vendor.example/logos/), on StubServer. The market knows a small list of
 * instruments with their names and types; it answers quotes, symbol names, search and price bars
 * from it, and prices are computed from the symbol and the period asked for. The logos are drawn
 * at start, one solid shape an instrument in a colour of its own.
 */
package com.gardero.android.stubs

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * The market service: `GET /app-market/v1/market/...`
 * - `quotes?symbols=A,B`: each symbol's last price, change and change percent against a previous
 *   close. A symbol's first price is seeded from its name; each request moves it by at most half a
 *   percent. Names that are not ticker-like (`[EXCHANGE:]TICKER`) are listed under errors.
 * - `symbols?symbols=A,B`: each listed instrument's name, type and exchange; others under errors.
 * - `search?query=&type=&exchange=&start=&limit=`: the instruments whose symbol or name holds the
 *   query, of that type and exchange, from start on, and whether more remain.
 * - `bars?symbol=&resolution=&count=`: the closes of the last count bars of that period, ending at
 *   the symbol's last price.
 */
internal object StubMarket {
    /** One listed instrument: [type] is "index", "stock" or "fund". */
    class Instrument(val symbol: String, val name: String, val type: String) {
        val exchange: String get() = symbol.substringBefore(':')
        fun toJson(): JSONObject = JSONObject().put("symbol", symbol).put("name", name).put("type", type).put("exchange", exchange)
    }

    private class Quote(val close: Double, var last: Double, val moves: Random)

    val instruments = listOf(
        "SSE:000001" to "上证指数" to "index", "SZSE:399001" to "深证成指" to "index", "SZSE:399006" to "创业板指" to "index",
        "SSE:000300" to "沪深300" to "index", "SSE:000016" to "上证50" to "index", "SSE:000905" to "中证500" to "index",
        "SSE:600519" to "贵州茅台" to "stock", "SZSE:000858" to "五粮液" to "stock", "SSE:601318" to "中国平安" to "stock",
        "SSE:600036" to "招商银行" to "stock", "SZSE:000002" to "万科A" to "stock", "SZSE:000001" to "平安银行" to "stock",
        "SZSE:300750" to "宁德时代" to "stock", "SSE:601012" to "隆基绿能" to "stock", "SZSE:002594" to "比亚迪" to "stock",
        "SSE:600900" to "长江电力" to "stock", "SSE:601398" to "工商银行" to "stock", "SZSE:000333" to "美的集团" to "stock",
        "SSE:510300" to "沪深300ETF" to "fund", "SSE:510050" to "上证50ETF" to "fund", "SZSE:159915" to "创业板ETF" to "fund",
        "SSE:588000" to "科创50ETF" to "fund",
    ).map { (pair, type) -> Instrument(pair.first, pair.second, type) }

    private val bySymbol = instruments.associateBy { it.symbol }
    private val table = ConcurrentHashMap<String, Quote>()
    /** A ticker-like name, `[EXCHANGE:]TICKER`; the page stand-in checks symbols with it too. */
    val ticker = Regex("([A-Za-z0-9_]{1,16}:)?[A-Za-z0-9._!-]{1,24}")
    /** A period: minutes, or a count of D / W / M. */
    private val period = Regex("([1-9][0-9]{0,3})([DWM]?)")

    /** The file name of [symbol]'s logo on the data service, e.g. "sse-600519". */
    fun logoName(symbol: String) = symbol.replace(':', '-').lowercase()

    /** Each instrument's logo as PNG bytes by [logoName], drawn once at start. */
    val logos: Map<String, ByteArray> by lazy {
        instruments.withIndex().associate { (index, instrument) -> logoName(instrument.symbol) to logo(index) }
    }

    /** A 64 px regular polygon of 3 to 6 sides, its hue a golden-angle step from the one before. */
    private fun logo(index: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        val sides = 3 + index % 4
        val xs = IntArray(sides) { (32 + 30 * cos(2 * Math.PI * it / sides - Math.PI / 2)).toInt() }
        val ys = IntArray(sides) { (34 + 30 * sin(2 * Math.PI * it / sides - Math.PI / 2)).toInt() }
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = Color.getHSBColor((index * 0.618034f) % 1f, 0.7f, 0.85f)
            fillPolygon(xs, ys, sides)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The data service: `GET /logos/<name>.png`. */
    fun data(request: StubRequest): StubReply? {
        if (request.method != "GET" || !request.path.startsWith("/logos/") || !request.path.endsWith(".png")) return null
        return logos[request.path.removePrefix("/logos/").removeSuffix(".png")]?.let(StubReply::file)
    }

    fun handle(request: StubRequest): StubReply? {
        if (request.method != "GET") return null
        val query = request.query
        return when (request.path.removePrefix("/app-market/v1/market/")) {
            "quotes" -> quotes(list(query["symbols"]))
            "symbols" -> names(list(query["symbols"]))
            "search" -> search(query)
            "bars" -> bars(query["symbol"].orEmpty(), query["resolution"].orEmpty(), query["count"]?.toIntOrNull() ?: 60)
            else -> null
        }
    }

    private fun list(symbols: String?) = symbols.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    private fun quotes(symbols: List<String>): StubReply {
        if (symbols.isEmpty()) return StubReply.error(400, "symbols_required")
        val quotes = JSONArray()
        val errors = JSONArray()
        for (symbol in symbols) {
            if (!ticker.matches(symbol)) {
                errors.put(JSONObject().put("symbol", symbol).put("error", "unknown_symbol"))
                continue
            }
            val quote = quote(symbol)
            val last = synchronized(quote) {
                quote.last = cents(quote.last * (1 + (quote.moves.nextDouble() - 0.5) / 100))
                quote.last
            }
            val change = cents(last - quote.close)
            quotes.put(
                JSONObject().put("symbol", symbol).put("last", last).put("change", change)
                    .put("changePercent", cents(change / quote.close * 100))
            )
        }
        return StubReply.ok(JSONObject().put("quotes", quotes).put("errors", errors))
    }

    private fun quote(symbol: String) = table.computeIfAbsent(symbol) {
        val moves = Random(it.hashCode().toLong())
        val price = cents(5 + moves.nextDouble() * 495)
        Quote(price, price, moves)
    }

    private fun names(symbols: List<String>): StubReply {
        if (symbols.isEmpty()) return StubReply.error(400, "symbols_required")
        val (known, unknown) = symbols.partition { it in bySymbol }
        return StubReply.ok(JSONObject().put("symbols", JSONArray(known.map { bySymbol.getValue(it).toJson() }))
            .put("errors", JSONArray(unknown.map { JSONObject().put("symbol", it).put("error", "unknown_symbol") })))
    }

    private fun search(query: Map<String, String>): StubReply {
        val text = query["query"].orEmpty().trim().lowercase()
        val type = query["type"].orEmpty()
        val exchange = query["exchange"].orEmpty()
        val start = query["start"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        val found = instruments.filter {
            (type.isEmpty() || it.type == type) && (exchange.isEmpty() || it.exchange == exchange) &&
                (text.isEmpty() || text in it.symbol.lowercase() || text in it.name.lowercase())
        }
        val page = found.drop(start).take(limit)
        return StubReply.ok(JSONObject().put("results", JSONArray(page.map { it.toJson() })).put("remaining", start + page.size < found.size))
    }

    /**
     * [count] closes of [resolution]'s bars, oldest first, ending at the symbol's last price: a walk
     * back from it, seeded by symbol and period, whose steps grow with the bar's length (about 1.5 %
     * a day).
     */
    private fun bars(symbol: String, resolution: String, count: Int): StubReply {
        val match = period.matchEntire(resolution) ?: return StubReply.error(400, "invalid_resolution")
        if (!ticker.matches(symbol)) return StubReply.error(404, "unknown_symbol")
        val minutes = match.groupValues[1].toInt() * when (match.groupValues[2]) {
            "D" -> 1440
            "W" -> 7 * 1440
            "M" -> 30 * 1440
            else -> 1
        }
        val quote = quote(symbol)
        val moves = Random("$symbol/$resolution".hashCode().toLong())
        val step = 0.015 * sqrt(minutes / 1440.0)
        val closes = DoubleArray(count.coerceIn(2, 500))
        closes[closes.size - 1] = synchronized(quote) { quote.last }
        for (index in closes.size - 2 downTo 0) closes[index] = cents(closes[index + 1] / (1 + moves.nextGaussian() * step))
        val seconds = minutes * 60L
        val end = System.currentTimeMillis() / 1000 / seconds * seconds
        return StubReply.ok(JSONObject().put("symbol", symbol).put("resolution", resolution).put("bars", JSONArray(
            closes.mapIndexed { index, close -> JSONObject().put("time", end - (closes.size - 1 - index) * seconds).put("close", close) }
        )))
    }

    private fun cents(value: Double) = Math.round(value * 100) / 100.0
}
