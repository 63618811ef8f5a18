/*
 * Stands in for the chart web page (a chart renderer web app, not in the repo) that the app shows
 * in its one WebView; there is no JS engine here. One StandInPage per WebView (ShadowPageWebView)
 * plays what the page does: a load goes through the app's WebViewClient (onPageStarted, the entry
 * document from shouldInterceptRequest, onReceivedError on failure), then a new document reads
 * /__app__/session and posts "hello" and "state" to the app's message listener. Each bridge command
 * the app evaluates is parsed and answered from a small in-memory model (the page's Storage, one
 * per application), and the page's network goes through the app's own "fetch" channel, answered
 * through the reply proxy. Everything runs on the main looper, as page callbacks do on a device.
 *
 * Commands come from [commands], filled by one file per area (CorePageCommands.kt, ...): a new
 * area writes its `val xxxPageCommands` map and adds it to [commands]' initialiser; handlers use
 * the model fields here or keep their own with [model].
 */
package com.gardero.android.stubs

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.util.Base64
import java.util.UUID
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

typealias PageCommand = StandInPage.(JSONObject) -> Unit

/** A tool whose own dialog the page opens over the chart; closeWebDialog (or the dialog itself) closes it. */
internal val openPageDialog: PageCommand = {
    dialogOpen = true
    post("webDialog", JSONObject().put("ok", true))
}

class StandInPage(val view: WebView) {
    companion object {
        /** The call the app wraps every command in (TradingSession.evaluate). */
        const val RECEIVE = "void window.GardeRoIOS.receive("

        /** Handlers by command action; each area's file contributes its map. */
        val commands: MutableMap<String, PageCommand> = mutableMapOf<String, PageCommand>().apply {
            putAll(corePageCommands)
            putAll(mainScreenPageCommands)
            putAll(analysisPageCommands)
            putAll(drawingPageCommands)
            putAll(accountPageCommands)
            putAll(alertPageCommands)
        }

        /** The page's own buttons by name (there is no page surface to tap here); the launcher's "page NAME" presses one. */
        val buttons: Map<String, StandInPage.() -> Unit> = accountPageButtons + alertPageButtons

        fun of(view: WebView): StandInPage = Shadow.extract<ShadowPageWebView>(view).page

        /** Each application's page storage. */
        private val storages = WeakHashMap<Context, Storage>()
    }

    /** One watchlist of the model. */
    class Watchlist(val id: String, var title: String, val symbols: MutableList<String>) {
        fun toJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("symbols", JSONArray(symbols))
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * The model: what the page keeps in its local storage (chart, lists, each area's model such as
     * marks, drawings and alerts, the push registration). One per application, so it outlives a
     * reload and a new WebView (a lost renderer) finds the same chart.
     */
    class Storage {
        var symbol = "SSE:000001"
        var resolution = "1D"
        val resolutions = mutableListOf("1", "5", "15", "60", "240", "1D", "1W", "1M")
        val customResolutions = mutableListOf<String>()
        var theme = "light"
        val lists = mutableListOf(
            Watchlist("default", "自选", mutableListOf("SSE:000001", "SZSE:399001", "SSE:600519")),
            Watchlist("banks", "银行", mutableListOf("###股份行", "SSE:600036", "SZSE:000001", "###国有大行", "SSE:601398")),
        )
        var activeListID: String? = "default"
        var layout = JSONObject().put("layout", "s").put("count", 1).put("active", 0)
            .put("sync", JSONObject().put("symbol", true).put("interval", true).put("crosshair", true).put("time", true))
        /** (symbol, resolution) before each chart change, for "undo". */
        val history = ArrayDeque<Pair<String, String>>()
        /** Chart changed since the last save or discard. */
        var dirty = false
        /** The chart as last saved to the account's cloud copy. */
        var cloud: Pair<String, String>? = null
        var pushToken: String? = null
        val models = mutableMapOf<String, Any>()
    }

    private val storage = synchronized(storages) { storages.getOrPut(view.context.applicationContext) { Storage() } }
    var symbol by storage::symbol
    var resolution by storage::resolution
    val resolutions by storage::resolutions
    val customResolutions by storage::customResolutions
    var theme by storage::theme
    val lists by storage::lists
    var activeListID by storage::activeListID
    var layout by storage::layout
    val history by storage::history
    var dirty by storage::dirty
    var cloud by storage::cloud
    var pushToken by storage::pushToken
    private val models by storage::models
    var hostMode = "chart"
    var previewVisible = false
    var dialogOpen = false
    /** Extra keys other areas add to the "state" message. */
    val stateFields = mutableMapOf<String, StandInPage.() -> Any>().apply { putAll(mainScreenStateFields) }

    /** An area's own model, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> model(key: String, make: () -> T): T = models.getOrPut(key, make) as T

    // The current document.
    var url: String? = null
        private set
    var origin = ""
        private set
    var documentID: String? = null
        private set
    /** The document's <title>, as WebView.getTitle gives it. */
    var title: String? = null
        private set
    private var sequence = 0
    /** "anonymous" or the signed-in user id, read from /__app__/session at each load. */
    var profile = "anonymous"
        private set
    val signedIn: Boolean get() = profile != "anonymous"
    /** Every command the current and earlier documents received, in order. */
    val received = mutableListOf<JSONObject>()

    private var listenerName: String? = null
    private var allowedOrigins: Set<String> = emptySet()
    private var listener: WebViewCompat.WebMessageListener? = null
    private var loads = 0
    private var closed = false
    private var nextFetch = 0
    private val fetches = mutableMapOf<Int, Pair<String?, StandInPage.(Int, String) -> Unit>>()
    private val replyProxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            main.post { fetchReply(JSONObject(message)) }
        }

        override fun postMessage(message: ByteArray) = postMessage(String(message, Charsets.UTF_8))
    }

    /** WebViewCompat.addWebMessageListener: the object the page posts to, in matching origins. */
    fun listen(name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
        listenerName = name
        allowedOrigins = origins
        this.listener = listener
    }

    fun unlisten(name: String) {
        if (name == listenerName) listener = null
    }

    /** WebView.loadUrl: loads [url] as a new document once the main looper runs. */
    fun open(url: String) {
        val load = ++loads
        documentID = null
        main.post { if (load == loads && !closed) navigate(url) }
    }

    fun reload() {
        url?.let(::open)
    }

    fun close() {
        closed = true
        documentID = null
        listener = null
        main.removeCallbacksAndMessages(null)
    }

    private fun client(): WebViewClient =
        Shadow.extract<ShadowWebView>(view).webViewClient ?: WebViewClient()

    private fun navigate(target: String) {
        val client = client()
        client.onPageStarted(view, target, null)
        val request = Request(target, "GET", mainFrame = true)
        val response = try {
            client.shouldInterceptRequest(view, request)
        } catch (_: Exception) {
            null
        }
        // The stand-in has no web of its own: a URL the app does not answer cannot load.
        val document = response?.takeIf { it.statusCode in 200..299 }?.data?.use { it.readBytes() }
        if (document == null) {
            val code = if (response == null) WebViewClient.ERROR_HOST_LOOKUP else WebViewClient.ERROR_FILE_NOT_FOUND
            client.onReceivedError(view, request, Failure(code, "net::ERR_FAILED $target"))
            return
        }
        url = target
        title = Regex("<title>([^<]*)</title>").find(String(document, Charsets.UTF_8))?.groupValues?.get(1)
        origin = Uri.parse(target).let { "${it.scheme}://${it.encodedAuthority}" }
        documentID = UUID.randomUUID().toString()
        sequence = 0
        client.onPageFinished(view, target)
        // The page script starts: it asks who is signed in, then says hello and shows the chart.
        fetch("/__app__/session") { status, body ->
            val session = if (status == 200) JSONObject(body) else JSONObject()
            profile = if (session.optBoolean("signed_in")) session.optString("user_id") else "anonymous"
            post("hello", JSONObject().put("profile", profile))
            postState()
        }
    }

    /** A subresource request of the page, answered by the app's WebViewClient (null: not the app's). */
    fun request(url: String, method: String = "GET"): WebResourceResponse? =
        client().shouldInterceptRequest(view, Request(url, method, mainFrame = false))

    /** WebView.evaluateJavascript, run after the caller returns as in a WebView. */
    fun evaluate(script: String, callback: ValueCallback<String>?) {
        main.post {
            if (!closed) run(script)
            callback?.onReceiveValue("null")
        }
    }

    private fun run(script: String) {
        when {
            script.trim() == "location.reload()" -> reload()
            // No document, no window.GardeRoIOS: the call throws in the page and does nothing.
            documentID == null -> return
            script.startsWith(RECEIVE) && script.endsWith(")") -> {
                val command = try {
                    JSONObject(script.substring(RECEIVE.length, script.length - 1))
                } catch (_: Exception) {
                    return
                }
                received += command
                val action = command.optString("action")
                val handler = commands[action]
                if (handler == null) post("pageLog", JSONObject().put("message", "unhandled command $action"))
                else handler(command)
            }
            script.contains("closePopupsAndDialogs") -> if (dialogOpen) {
                dialogOpen = false
                post("webDialog", JSONObject().put("ok", false))
            }
            // The page's support tickets and feedback, in a dialog of its own.
            script.contains("window.GardeRoSupport.open()") -> openPageDialog(JSONObject())
        }
    }

    /** The chart as the "state" message carries it. */
    fun stateJson(): JSONObject = JSONObject()
        .put("symbol", symbol).put("resolution", resolution).put("resolutions", JSONArray(resolutions))
        .put("theme", theme).put("watchlistsReady", true).put("lists", JSONArray(lists.map { it.toJson() }))
        .put("activeListID", activeListID ?: JSONObject.NULL).put("chartLayout", layout)
        .apply {
            if (customResolutions.isNotEmpty()) put("customResolutions", JSONArray(customResolutions))
            stateFields.forEach { (key, value) -> put(key, value()) }
        }

    fun postState() = post("state", JSONObject().put("state", stateJson()))

    /** The page's "error" message for a failed [action]. */
    fun fail(action: String, code: String, message: String) =
        post("error", JSONObject().put("action", action).put("code", code).put("message", message))

    /**
     * Posts one envelope `{version:1, documentID, sequence, kind, ...fields}` to the app's listener.
     * [documentID] and [sequence] default to the current document's next ones.
     */
    fun post(kind: String, fields: JSONObject = JSONObject(), documentID: String? = this.documentID, sequence: Int = ++this.sequence) {
        val envelope = JSONObject(fields.toString()).put("version", 1).put("documentID", documentID)
            .put("sequence", sequence).put("kind", kind)
        postRaw(envelope.toString())
    }

    /**
     * garderoNative.postMessage(text): delivered only where the listener's origin rules let the
     * page see the object.
     */
    fun postRaw(text: String, from: String = origin, mainFrame: Boolean = true) {
        val target = listener ?: return
        if (documentID == null || ("*" !in allowedOrigins && from !in allowedOrigins)) return
        target.onPostMessage(view, WebMessageCompat(text), Uri.parse(from), mainFrame, replyProxy)
    }

    /**
     * The page's fetch() through the app: posts `{channel:"fetch", id, url, method, headers, body}`
     * and calls [done] with the status and body text of the app's reply. A reply that comes after
     * the document is gone is dropped, as its page is.
     */
    fun fetch(path: String, method: String = "GET", body: String? = null, done: StandInPage.(Int, String) -> Unit) {
        val id = ++nextFetch
        fetches[id] = documentID to done
        val request = JSONObject().put("channel", "fetch").put("id", id).put("url", origin + path)
            .put("method", method).put("headers", JSONObject().put("accept", "application/json").apply {
                if (body != null) put("content-type", "application/json")
            })
            .put("body", body?.let { Base64.getEncoder().encodeToString(it.toByteArray()) } ?: JSONObject.NULL)
        postRaw(request.toString())
    }

    private fun fetchReply(reply: JSONObject) {
        if (reply.optString("channel") != "fetch") return
        val (document, done) = fetches.remove(reply.optInt("id")) ?: return
        if (document != documentID || closed) return
        val body = String(Base64.getDecoder().decode(reply.optString("body")), Charsets.UTF_8)
        done(reply.optInt("status"), body)
    }

    /** Runs [task] on the main looper after [millis], while this document stays. */
    fun later(millis: Long, task: StandInPage.() -> Unit) {
        val document = documentID
        main.postDelayed({ if (document == documentID && !closed) task() }, millis)
    }

    private class Request(url: String, private val method: String, private val mainFrame: Boolean) : WebResourceRequest {
        private val uri = Uri.parse(url)
        override fun getUrl(): Uri = uri
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders(): Map<String, String> = mapOf("Accept" to "*/*")
    }

    private class Failure(private val code: Int, private val text: String) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = text
    }
}
