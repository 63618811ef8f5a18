/*
 * Hosts the chart web page in a WebView and mirrors what that page reports into Compose-observable
 * state for the native UI. Page messages arrive through a web message listener: "fetch" envelopes
 * are answered natively through the reply proxy, and all others pass through envelope(), which
 * drops messages from stale documents or out-of-order sequences and then either updates state or
 * completes a waiter keyed by a random request ID. Native commands go through send(), which queues
 * them in pending until the first "state" message sets pageReady; evaluate() then injects each one
 * as JavaScript. Every page load resets per-document state and fails outstanding waiters, while a
 * saved snapshot fills the screen from cache until fresh state arrives. Coroutines run on the main
 * dispatcher, and network callbacks move onto it before they touch any field.
 */
package com.gardero.android

import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Owns one WebView and all bridge state for it; create it once, and call destroy() when done to
 * release the WebView.
 */
internal class TradingSession(context: Context) {
    internal companion object {
        const val TAG = "GardeRo"
        /**
         * Upper limit of 16 * 1024 * 1024 = 16,777,216 bytes, checked against the page-declared
         * bodyBytes in fetch before the body is decoded (TradingSessionFetch.kt).
         */
        const val MAX_REQUEST_BODY = 16 * 1024 * 1024
    }

    /**
     * The WebView and all helper services are built from the application context, so the session
     * keeps no reference to the Context passed in.
     */
    internal val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs; Main.immediate runs a
     * launch already on the main thread without redispatching it, up to its first suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val gateway = AppGateway(LoginStore(appContext))
    private val pageServer = AppPageServer(appContext.assets, gateway)
    val quotes = QuoteBoard()
    val logos = LogoBoard(appContext, scope)
    val preview = PreviewStore()
    private val snapshotFile = ShellSnapshotFile(appContext)
    /**
     * Holds commands sent before pageReady; state() drains them once the page first reports state.
     */
    private val pending = PendingCommands()
    /**
     * Set of symbols the UI currently shows; it is resent in full on every change and again when
     * the page becomes ready.
     */
    private val quoteDemand = VisibleQuoteDemand()
    val webViewInfo = WebViewInfo.read(appContext)
    /**
     * The hello message sets these two fields; envelope() drops any later message with another
     * documentID or a sequence not above lastSequence. After a hello with sequence 5, a message
     * with sequence 5 is ignored and one with 6 is accepted.
     */
    private var documentID: String? = null
    private var lastSequence = 0
    /**
     * Starts as null so that the first availability decision in watchNetwork always applies.
     */
    internal var previousNetworkAvailable: Boolean? = null
    /** The default-network callback watchNetwork registered; destroy unregisters it. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * "background" stops the periodic cloud checks and forces an immediate snapshot write; any
     * other value keeps the checks running.
     */
    private var hostMode = "chart"
    private var previewVisible = false
    private var snapshotJob: Job? = null
    private var quoteJob: Job? = null
    private var cloudCheckJob: Job? = null
    private var accountInfoJob: Job? = null
    private var searchRequestID: String? = null
    private var startedAt = 0L
    /**
     * cachedProfile is the profile the cached snapshot belongs to; pageProfile is the one the
     * current document reported in its hello. The hello handler compares the two.
     */
    private var cachedProfile: String? = null
    private var pageProfile: String? = null
    var onRenderGone: (() -> Unit)? = null

    /**
     * The projection setter also flips the global ChangePalette.reversed flag; a null projection
     * or display resets it to false.
     */
    private var projectionState by mutableStateOf<ChartProjection?>(null)
    var projection: ChartProjection?
        get() = projectionState
        private set(value) {
            projectionState = value
            ChangePalette.reversed = value?.watchlistDisplay?.reverseColors ?: false
        }
    var status by mutableStateOf("")
        private set
    var fromCache by mutableStateOf(false)
        private set
    var pageReady by mutableStateOf(false)
        private set
    var connecting by mutableStateOf(true)
        private set
    var offline by mutableStateOf(false)
        private set
    /**
     * Only the first main-frame load error sets this. retryNavigation or page readiness clears it,
     * and resume() and a network return retry the load while it is set.
     */
    private var navigationFailed = false
    var notice by mutableStateOf<String?>(null)
    var account by mutableStateOf<MobileAccount?>(null)
        private set
    var syncStatus by mutableStateOf("pending")
        private set
    var saving by mutableStateOf(false)
        private set
    /** 页面的设置面板是否开着。 */
    var webDialogOpen by mutableStateOf(false)
        private set
    /**
     * True for any syncStatus that begins with "unsaved", whatever follows.
     */
    val hasUnsavedCharts: Boolean
        get() = syncStatus.startsWith("unsaved")
    var searchResults by mutableStateOf<List<SymbolMatch>>(emptyList())
        private set
    var searching by mutableStateOf(false)
        private set
    /** 当前搜索词下还有更多结果可拉取（来自页面的 remaining）。 */
    var searchHasMore by mutableStateOf(false)
        private set
    /** 搜索分类，来自页面 searchConfig 消息。 */
    var searchCategories by mutableStateOf<List<SearchCategory>>(emptyList())
        private set
    /** 按搜索类型缓存的筛选分组。 */
    var searchFilters by mutableStateOf<Map<String, List<SearchFilterGroup>>>(emptyMap())
        private set
    /** 收到任一类型的筛选分组后递增。 */
    var searchFilterRevision by mutableStateOf(0)
        private set
    var listRows by mutableStateOf<Map<String, List<WatchlistRow>>>(emptyMap())
        private set
    var foreground by mutableStateOf(true)
        private set
    /**
     * Increased on each "account" message; requestAccountInfo stops polling as soon as this value
     * moves.
     */
    private var accountRevision = 0
    /**
     * Set by hello, so account, privacy and logout calls may run before pageReady, which needs a
     * full "state" message.
     */
    private var helloReceived = false
    var accessGate by mutableStateOf<String?>(null)
        private set
    var accountScreen by mutableStateOf<AccountScreen?>(null)
    /**
     * Each waiter map is keyed by request ID. An entry is completed by the matching reply, by an
     * "error" message with the same action, or by documentGone; on timeout the caller removes it,
     * so a late reply finds nothing.
     */
    private val accountWaiters =
        mutableMapOf<String, CompletableDeferred<AccountActionResult>>()
    private val privacyWaiters =
        mutableMapOf<String, CompletableDeferred<PrivacyPolicyLocation?>>()
    private val drawingToolsWaiters =
        mutableMapOf<String, CompletableDeferred<DrawingToolsState?>>()
    private val indicatorWaiters = mutableMapOf<String, CompletableDeferred<IndicatorReply>>()
    private val templateWaiters = mutableMapOf<String, CompletableDeferred<StudyTemplateReply>>()
    private val alertWaiters = mutableMapOf<String, CompletableDeferred<AlertReply>>()
    private val accountPanelWaiters =
        mutableMapOf<String, CompletableDeferred<Pair<AccountPanelState?, String>>>()
    /** 账号控制面板是否展示。 */
    var accountPanelVisible by mutableStateOf(false)
    val accountSheetVisible: Boolean
        get() = accessGate == "login" || accessGate == "expired" || accountScreen != null
    /** 提醒数据重拉：alertsChanged / alertFired 时 +1，各处观察者据此刷新。 */
    var alertRevision by mutableStateOf(0)
        private set
    /** 页面要求打开的策略 studyID。 */
    var alertStudyRequest by mutableStateOf<String?>(null)
    /** 新近触发、需要弹出的提醒，最多保留 3 条。 */
    var firedAlerts by mutableStateOf<List<AlertEvent>>(emptyList())
        private set
    /**
     * Each waiter here is completed with the profile from the next hello; runAccountAction uses
     * them to learn the outcome after the page reloads.
     */
    private val helloWaiters = mutableListOf<CompletableDeferred<String?>>()

    val webView = WebView(appContext)

    init {
        // File and content access are off and popups are refused. textZoom fixed at 100 keeps the
        // page layout independent of the system font scale.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            textZoom = 100
        }
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = WebView.OVER_SCROLL_NEVER
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // This is a static switch, so it applies to every WebView in the process, not only this
        // one.
        WebView.setWebContentsDebuggingEnabled(false)

        webView.webViewClient = object : WebViewClient() {
            // Every resource load goes to pageServer first; WebView calls this off the main
            // thread, and a null return lets WebView load the request itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? = pageServer.intercept(request)

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Subframe navigations are never overridden. A main-frame navigation is allowed
                // only when it is https to the app's own page host; any other scheme or host
                // returns true and is blocked.
                if (!request.isForMainFrame) return false
                return request.url.scheme != AppOrigin.SCHEME || request.url.host != AppOrigin.HOST
            }

            // Each new load invalidates the old document. Clearing documentID rejects its messages
            // until the next hello, documentGone fails its waiters, and a shown projection is
            // marked as cache so the next hello can check its profile.
            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                documentID = null
                lastSequence = 0
                documentGone()
                pending.documentChanged()
                if (projection != null) {
                    fromCache = true
                    // Keeps the previous cachedProfile when the old document never sent a hello.
                    pageProfile?.let { cachedProfile = it }
                }
                pageProfile = null
                logos.documentChanged()
                quotes.stale = true
                account = null
                saving = false
                syncStatus = "pending"
                connecting = true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only the first main-frame failure acts; subresource errors and repeats are
                // ignored until retryNavigation resets the flag.
                val failedMainNavigation = request.isForMainFrame && !navigationFailed
                if (!failedMainNavigation) return
                connecting = false
                navigationFailed = true
                notice = "连接暂未成功，网络恢复后会自动重试。"
                Log.w(TAG, "host.navigation_failed ${error.errorCode}")
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // 渲染进程退出：交给 onRenderGone 处理，返回 true 以免整个应用随之崩溃。
                Log.w(TAG, "host.render_process_gone crashed=${detail.didCrash()}")
                // Returning true tells WebView that the app handled the loss of the renderer;
                // without that the process is killed. This WebView is unusable afterwards, so
                // onRenderGone has to replace it.
                onRenderGone?.invoke()
                return true
            }
        }

        // The snapshot is restored before the page loads, so the last chart, rows and quotes show
        // at once; fromCache stays true until the first "state" message.
        val snapshot = snapshotFile.load()
        if (snapshot != null) {
            projection = snapshot.projection
            fromCache = true
            cachedProfile = snapshot.profile
            quotes.apply(snapshot.quotes)
            rebuildRows()
        }
        // The callback returns false while the page is not ready and sends nothing; state() calls
        // logos.flush once readiness arrives.
        logos.request = { symbols ->
            if (pageReady) {
                send(bridgeCommand("logos", symbols = symbols)); true
            } else false
        }
        watchNetwork()
        // Without WEB_MESSAGE_LISTENER the page could not talk back, so the page is not loaded at
        // all and status explains why.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "garderoNative",
                setOf(AppOrigin.ORIGIN),
                ::onMessage
            )
            // Baseline for the elapsed milliseconds logged at hello and at chart readiness.
            startedAt = SystemClock.elapsedRealtime()
            webView.loadUrl(AppOrigin.ENTRY)
        } else {
            connecting = false
            status = "手机系统 WebView 版本过旧（${webViewInfo.version ?: "未知"}），请到应用商店更新「Android System WebView」。"
            Log.w(TAG, "host.webview_too_old ${webViewInfo.packageName} ${webViewInfo.version}")
        }
    }

    /**
     * The origin is checked again here, and payloads that are not JSON are dropped silently. Both
     * fetch and ordinary messages are accepted only from the main frame.
     */
    private fun onMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy
    ) {
        if (sourceOrigin.toString() != AppOrigin.ORIGIN) return
        val payload = message.data ?: return
        val envelope = try {
            JSONObject(payload)
        } catch (_: Exception) {
            return
        }
        if (envelope.optString("channel") == "fetch") {
            // 页面的网络请求由本机代取，只接受主框架发来的。
            if (isMainFrame) fetch(envelope, reply)
            return
        }
        // 只处理主框架的消息。
        if (!isMainFrame) return
        this.envelope(envelope)
    }

    /**
     * Every fetch is answered with the page's numeric id echoed back, even on failure: gateway
     * routes go through AppGateway, other app-origin URLs to the bundled files, and a declared
     * bodyBytes over MAX_REQUEST_BODY gives 413 (TradingSessionFetch.kt), so the page-side request
     * always settles.
     */
    private fun fetch(envelope: JSONObject, reply: JavaScriptReplyProxy) {
        val requestID = envelope.optInt("id")
        val rawUrl = envelope.optString("url")
        // The route is resolved synchronously before the coroutine starts; null means the URL
        // matched no known service.
        val route = AppServices.route(rawUrl)

        scope.launch { fetch(route, envelope, requestID, reply) }
    }

    private fun envelope(envelope: JSONObject) {
        // Envelopes with any protocol version other than 1 are ignored entirely.
        if (envelope.optInt("version") != 1) return

        val id = envelope.optString("documentID")
        val sequence = envelope.optInt("sequence")
        val kind = envelope.optString("kind")
        // hello is not sequence-checked; it sets the document identity and the baseline sequence
        // that every later message must exceed.
        if (kind == "hello") {
            documentID = id
            lastSequence = sequence
            helloReceived = true
            val profile = envelope.optStringOrNull("profile")
            pageProfile = profile
            // With cached profile "a" and a hello for "b" while fromCache is true, the cached
            // chart, rows and quotes are cleared. When the screen already shows fresh state,
            // nothing is cleared.
            val cacheBelongsElsewhere = fromCache && cachedProfile != profile
            if (cacheBelongsElsewhere) {
                // 缓存来自另一个 profile：丢掉缓存的画面、自选行与行情。
                projection = null
                listRows = emptyMap()
                quotes.reset()
            }
            // Iterates a copy, so completing a waiter cannot change the list during the loop.
            helloWaiters.toList().forEach { it.complete(profile) }
            helloWaiters.clear()
            Log.i(TAG, "page_hello ms=${SystemClock.elapsedRealtime() - startedAt} webview=${webViewInfo.version}")
            probeOrigin()
            return
        }
        if (id != documentID || sequence <= lastSequence) return
        lastSequence = sequence

        when (kind) {
            "state" -> {
                val state = envelope.optJSONObject("state") ?: return
                state(ChartProjection.from(state))
            }
            "quotes" -> {
                // Applied only when the key is present, so a quotes message without it leaves the
                // stale flag as it was.
                if (envelope.has("quoteStale")) quotes.stale = envelope.optBoolean("quoteStale")
                val list = envelope.optJSONArray("quotes") ?: return
                val items = (0 until list.length()).mapNotNull { index ->
                    list.optJSONObject(index)?.let(QuoteProjection::from)
                }
                quotes.apply(items)
            }
            "sync" -> syncStatus = envelope.optStringOrNull("syncStatus") ?: "pending"
            "saved" -> {
                syncStatus = envelope.optStringOrNull("syncStatus") ?: "pending"
                saving = false
                // Only a fully synced save gets a notice that clears itself; otherwise the notice
                // stays until replaced.
                if (syncStatus == "synced") {
                    flashNotice("已保存并同步。")
                } else {
                    notice = "已保存在本机，网络恢复后继续同步。"
                }
            }
            "discarded" -> {
                syncStatus = envelope.optStringOrNull("syncStatus") ?: "pending"
                flashNotice("已换成云端的图表。")
            }
            "account" -> {
                account = envelope.optJSONObject("account")?.let(MobileAccount::from)
                accountRevision += 1
            }
            "result" -> {
                val action = envelope.optString("action")
                notice = if (action == "add") "已加入自选。" else "已从自选移除。"
            }
            "logos" -> {
                val map = envelope.optJSONObject("logos")
                // Symbols that map to an empty string are dropped; probed keeps every symbol the
                // page reports as queried, including those without a logo.
                val items = map?.keys()?.asSequence()?.mapNotNull { symbol ->
                    map.optString(symbol).takeIf { it.isNotEmpty() }?.let { symbol to it }
                }?.toMap().orEmpty()
                val queried = envelope.optJSONArray("logoSymbols")
                // The !! runs only when queried is non-null, because the range is empty otherwise.
                val probed = (0 until (queried?.length() ?: 0)).map { queried!!.optString(it) }
                logos.received(items, probed)
            }
            "quoteError" -> quotes.stale = true
            "preview" -> {
                val current = projection
                // Preview data counts only when its symbol and resolution match the current
                // projection. Null or NaN points become null entries so that positions line up,
                // and a missing array clears the prices.
                val sameTarget = envelope.optString("previewSymbol") == current?.symbol &&
                    envelope.optString("previewResolution") == current?.resolution
                if (!sameTarget) return
                val list = envelope.optJSONArray("preview")
                val prices = if (list == null) {
                    emptyList()
                } else {
                    (0 until list.length()).map { index ->
                        if (list.isNull(index) || list.optDouble(index).isNaN()) null else list.optDouble(index)
                    }
                }
                preview.prices = prices
            }
            "search" -> {
                // Replies to a superseded search are dropped. A nonzero start appends and skips
                // known symbols: with [A, B] shown and page [B, C] at start 2, the result is [A,
                // B, C].
                if (envelope.optString("requestID") != searchRequestID) return
                val page = SymbolMatch.list(envelope.optJSONArray("results"))
                val appending = envelope.optInt("start") != 0
                searchResults = if (appending) {
                    val known = searchResults.map { it.symbol }.toSet()
                    searchResults + page.filter { it.symbol !in known }
                } else {
                    page
                }
                searchHasMore = envelope.optBoolean("remaining")
                searching = false
            }
            "searchConfig" -> {
                searchCategories = SearchCategory.list(envelope.optJSONArray("searchCategories"))
            }
            "searchFilters" -> {
                val type = envelope.optStringOrNull("searchType") ?: return
                // Filters are cached per search type, and the revision increases even when the
                // list is unchanged, so observers refetch.
                searchFilters = searchFilters +
                    (type to SearchFilterGroup.list(envelope.optJSONArray("filterGroups")))
                searchFilterRevision += 1
            }
            "webDialog" -> webDialogOpen = envelope.optBoolean("ok")
            "pageLog" -> {
                // 页面日志只写进 logcat，截断到 400 字。
                val message = envelope.optString("message")
                Log.i(TAG, "page ${message.take(400)}")
            }
            "studyTemplates" -> {
                // remove returns null when the caller already timed out, so a late reply is
                // dropped.
                templateWaiters.remove(envelope.optString("requestID"))
                    ?.complete(StudyTemplateReply.from(envelope))
            }
            "alerts" -> {
                alertWaiters.remove(envelope.optString("requestID"))?.complete(
                    AlertReply(
                        ok = envelope.optBoolean("ok"),
                        message = envelope.optString("message"),
                        state = envelope.optJSONObject("alertState")?.let(AlertState::from),
                        draft = envelope.optJSONObject("alertDraft")?.let(AlertDraft::from)
                    )
                )
            }
            "alertsChanged" -> alertRevision += 1
            "alertStudy" -> envelope.optString("studyID").takeIf { it.isNotEmpty() }
                ?.let { alertStudyRequest = it }
            "alertFired" -> {
                val events = AlertEvent.list(envelope.optJSONArray("alertEvents"))
                val known = firedAlerts.map { it.id }.toSet()
                // Only popup events with unseen ids are added, and the list keeps the newest
                // three: two shown plus two fresh drops the oldest. Any event at all vibrates, and
                // it also plays a sound if one of them asks for it.
                val fresh = events.filter { it.popup && it.id !in known }
                if (fresh.isNotEmpty()) firedAlerts = (firedAlerts + fresh).takeLast(3)
                if (events.isNotEmpty()) alertFeedback(events.any { it.sound })
                alertRevision += 1
            }
            "drawingTools" -> {
                val requestID = envelope.optString("requestID")
                drawingToolsWaiters.remove(requestID)?.complete(
                    envelope.optJSONObject("drawingTools")?.let(DrawingToolsState::from)
                )
            }
            "indicatorPicker" -> {
                // The reply to indicatorRequest: ok, message and the catalogue as it now stands.
                indicatorWaiters.remove(envelope.optString("requestID"))?.complete(
                    IndicatorReply(
                        envelope.optBoolean("ok"),
                        envelope.optString("message"),
                        envelope.optJSONObject("catalog")?.let(IndicatorCatalog::from)
                    )
                )
            }
            "accessGate" -> {
                val gate = envelope.optString("gate")
                // An absent or JSON-null gate clears accessGate; any other value is stored as
                // given.
                accessGate = if (envelope.has("gate") && !envelope.isNull("gate")) gate else null
            }
            "accountOpen" -> {
                // account 打开账号控制面板，register 进注册页，其余进登录页。
                when (envelope.optString("action")) {
                    "register" -> accountScreen = AccountScreen.REGISTER
                    "account" -> accountPanelVisible = true
                    else -> accountScreen = AccountScreen.LOGIN
                }
            }
            "accountPanel" -> {
                val requestID = envelope.optString("requestID")
                accountPanelWaiters.remove(requestID)?.complete(
                    (if (envelope.optBoolean("ok")) {
                        envelope.optJSONObject("accountPanel")?.let(AccountPanelState::from)
                    } else {
                        null
                    }) to envelope.optString("message")
                )
            }
            "accountResult" -> {
                // An accountResult without a requestID is ignored before any waiter lookup.
                val requestID = envelope.optString("requestID").takeIf { it.isNotEmpty() }
                    ?: return
                accountWaiters.remove(requestID)?.complete(
                    AccountActionResult(
                        envelope.optBoolean("ok"),
                        envelope.optString("message"),
                        false,
                        envelope.optStringOrNull("exportText"),
                        envelope.optJSONObject("syncUsage")?.let(AccountSyncUsage::from),
                        if (envelope.has("smoothness")) {
                            envelope.optBoolean("smoothness")
                        } else {
                            null
                        }
                    )
                )
            }
            "privacy" -> {
                val requestID = envelope.optString("requestID")
                val reference = envelope.optString("path")
                val url = try {
                    // The path is resolved against the page base URL; a path that fails to parse,
                    // or leaves the accepted origin, completes the waiter with null.
                    URI(AppOrigin.ENTRY).resolve(reference)
                } catch (_: Exception) {
                    null
                }
                privacyWaiters.remove(requestID)?.complete(
                    if (url != null && AppOrigin.accepts(url)) {
                        PrivacyPolicyLocation(
                            url.toString(),
                            envelope.optBoolean("syncBoundary")
                        )
                    } else {
                        null
                    }
                )
            }
            "error" -> {
                // Errors for request-style actions complete the matching waiter with a failure and
                // return. The rest reset search and save progress and set a notice, and add,
                // remove and save also mark syncStatus as needing attention.
                val action = envelope.optString("action")
                val code = envelope.optString("code")
                val message = envelope.optString("message")
                Log.w(TAG, "page.error $code $action ${message.take(300)}")
                if (action == "privacy") {
                    privacyWaiters.remove(envelope.optString("requestID"))?.complete(null)
                    return
                }
                if (action == "accountPanel") {
                    accountPanelWaiters.remove(envelope.optString("requestID"))?.complete(
                        null to "暂时无法读取账号信息，请稍后重试。"
                    )
                    return
                }
                // A failed account action ends its wait at once, with the page's message.
                if (action == "accountAction") {
                    accountWaiters.remove(envelope.optString("requestID"))?.complete(
                        AccountActionResult(false, message.ifEmpty { "操作暂未完成，请稍后重试。" })
                    )
                    return
                }
                if (action == "alerts") {
                    alertWaiters.remove(envelope.optString("requestID"))?.complete(
                        AlertReply(false, "操作暂未完成，请稍后重试。")
                    )
                    return
                }
                if (action == "indicatorPicker") {
                    indicatorWaiters.remove(envelope.optString("requestID"))?.complete(
                        IndicatorReply(false, "操作暂未完成，请稍后重试。")
                    )
                    return
                }
                if (action == "studyTemplates") {
                    templateWaiters.remove(envelope.optString("requestID"))?.complete(
                        StudyTemplateReply(false, "操作暂未完成，请稍后重试。")
                    )
                    return
                }
                if (action == "drawingTools") {
                    drawingToolsWaiters.remove(envelope.optString("requestID"))?.complete(null)
                    return
                }
                // An error for an old search request returns here, so the current search keeps its
                // spinner and its results.
                if (action == "search" && envelope.optString("requestID") != searchRequestID) return
                if (action == "search") searchHasMore = false
                searching = false
                if (action == "add" || action == "remove" || action == "save") syncStatus = "attention"
                saving = false
                // The price_mode_unavailable branch returns before the assignment, so its notice
                // clears itself after three seconds instead of staying.
                notice = when (code) {
                    "price_mode_unavailable" -> {
                        flashNotice("前复权数据暂时取不到，图表保持不复权。")
                        return
                    }
                    "login_required" -> "请先登录，登录后才能保存和同步。"
                    "watchlist_unavailable" -> "自选暂未读出，图表仍可继续使用。"
                    else -> "操作暂未完成，请稍后重试。"
                }
            }
        }
    }

    /**
     * Clears the preview when the symbol or resolution changes and assigns the projection only
     * when it differs. Each state marks the data as fresh, rebuilds the rows and schedules a
     * snapshot; the first one also makes the page ready and replays the host state.
     */
    private fun state(state: ChartProjection) {
        val current = projection
        if (current?.symbol != state.symbol || current?.resolution != state.resolution) {
            preview.prices = emptyList()
        }
        if (current != state) projection = state
        fromCache = false
        // 当前文档已是新鲜的，缓存的 profile 跟着更新。
        cachedProfile = pageProfile
        rebuildRows()
        persistSnapshot()
        if (!pageReady) {
            pageReady = true
            connecting = false
            navigationFailed = false
            status = ""
            evaluate(bridgeCommand("hostState", hostMode))
            evaluate(bridgeCommand("previewVisible", if (previewVisible) "1" else "0"))
            if (quoteDemand.symbols.isEmpty()) {
                // 没有要看的行情时直接取消过期标记。
                quotes.stale = false
            } else {
                // 补发当前可见行情的订阅。
                evaluate(bridgeCommand("quotes", symbols = quoteDemand.symbols))
            }
            // Queued hostState and previewVisible commands are dropped because their current
            // values were sent just above; the rest replay in the order they were queued.
            pending.drain()
                .filterNot { it.optString("action") in listOf("hostState", "previewVisible") }
                .forEach(::evaluate)
            if (hostMode != "background") startCloudChecks()
            logos.flush()
            Log.i(TAG, "chart_ready ms=${SystemClock.elapsedRealtime() - startedAt}")
        }
    }

    /**
     * Maps each list id to its built rows; listRows is reassigned only when the map differs, which
     * avoids needless recomposition.
     */
    private fun rebuildRows() {
        val rows = (projection?.lists ?: emptyList()).associate { it.id to WatchlistRows.build(it) }
        if (rows != listRows) listRows = rows
    }

    /**
     * saving is set before any queueing, so the UI shows progress even for a save sent before
     * readiness. Until the page is ready, commands wait in pending, except account, privacy and
     * logout commands after hello.
     */
    fun send(command: JSONObject) {
        val action = command.optString("action")
        if (action == "symbol" || action == "resolution") {
            Log.i(TAG, "chart_command $action=${command.optString("value")} ready=$pageReady")
        }
        if (action == "save") saving = true
        if (!pageReady) {
            // 收到 hello 之后，账号、隐私与登出命令不必等图表就绪，直接发给页面。
            val direct = action in listOf("accountAction", "privacy", "logout")
            if (helloReceived && direct) {
                evaluate(command)
                return
            }
            pending.enqueue(command)
            if (offline && action in listOf("add", "remove", "save")) {
                notice = "网络暂不可用，连接恢复后会继续。"
            }
            return
        }
        evaluate(command)
    }

    fun send(action: String, value: String? = null, listID: String? = null) {
        send(bridgeCommand(action, value = value, listID = listID))
    }

    /**
     * Returns null when the page is not ready, when no reply comes within 5 seconds, or when the
     * document changes meanwhile.
     */
    suspend fun drawingTools(op: String): DrawingToolsState? {
        if (!pageReady) return null
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<DrawingToolsState?>()
        drawingToolsWaiters[requestID] = deferred
        evaluate(bridgeCommand("drawingTools", op, requestID))
        val state = withTimeoutOrNull(5000) { deferred.await() }
        drawingToolsWaiters.remove(requestID)
        return state
    }

    /** 页面指标目录与增删。 */
    suspend fun indicatorRequest(
        op: String,
        key: String = "",
        tab: String = ""
    ): IndicatorReply {
        // Same request pattern as drawingTools, but a timeout or an early call yields a failure
        // reply with a message instead of null.
        if (!pageReady) return IndicatorReply(false, "图表正在加载，请稍后再试。")
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<IndicatorReply>()
        indicatorWaiters[requestID] = deferred
        evaluate(
            bridgeCommand(
                "indicatorPicker",
                IndicatorReply.command(op, key, tab),
                requestID
            )
        )
        // 读取目录等 30 秒，其余操作等 90 秒。
        val seconds = if (op == "catalog") 30L else 90L
        val reply = withTimeoutOrNull(seconds * 1000) { deferred.await() }
        indicatorWaiters.remove(requestID)
        return reply ?: IndicatorReply(false, "网络较慢，请稍后再试。")
    }

    /** 价格警报的增查改删。 */
    suspend fun alertRequest(
        op: String,
        ids: List<String> = emptyList(),
        id: String = "",
        form: JSONObject? = null
    ): AlertReply {
        // Waits up to 30 seconds. documentGone and "error" messages with action alerts also settle
        // the request with a failure.
        if (!pageReady) return AlertReply(false, "图表正在加载，请稍后再试。")
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<AlertReply>()
        alertWaiters[requestID] = deferred
        evaluate(
            bridgeCommand(
                "alerts",
                AlertReply.command(op, ids, id, form),
                requestID
            )
        )
        val reply = withTimeoutOrNull(30_000) { deferred.await() }
        alertWaiters.remove(requestID)
        return reply ?: AlertReply(false, "网络较慢，请稍后再试。")
    }

    /**
     * SDK 29 and later use the predefined double-click effect, and older versions a 60 ms
     * one-shot. Exceptions are caught so that feedback never interrupts message handling.
     */
    private fun alertFeedback(sound: Boolean) {
        try {
            val vibrator = appContext.getSystemService(Vibrator::class.java)
            vibrator?.vibrate(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
                } else {
                    VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE)
                }
            )
            if (sound) RingtoneManager.getRingtone(
                appContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            )?.play()
        } catch (_: Exception) {
        }
    }

    fun dismissFiredAlert(id: Int) {
        firedAlerts = firedAlerts.filterNot { it.id == id }
    }

    /**
     * A fresh request ID makes late replies to the previous search fail the requestID check, even
     * before a new search is sent.
     */
    fun prepareSearch() {
        // 开始新一轮搜索，清掉上一轮的结果。
        searchRequestID = java.util.UUID.randomUUID().toString()
        searchResults = emptyList()
        searchHasMore = false
        searching = true
    }

    /**
     * For "more", start is the current result count: with 20 results shown, start is 20 and the
     * reply appends. The command goes through send, so it is queued until the page is ready.
     */
    fun search(query: String, type: String, more: Boolean = false) {
        val requestID = java.util.UUID.randomUUID().toString()
        searchRequestID = requestID
        searching = true
        send(
            bridgeCommand(
                "search",
                value = query,
                requestID = requestID,
                type = type,
                start = if (more) searchResults.size else 0
            )
        )
    }

    /**
     * Debounced by 150 ms. Each call cancels the pending job, so a burst of visibility changes
     * sends one command with the full symbol set, and an empty set on a ready page also clears the
     * stale flag.
     */
    fun showQuote(symbol: String, visible: Boolean) {
        if (symbol.isEmpty()) return
        quoteDemand.update(symbol, visible)
        quoteJob?.cancel()
        quoteJob = scope.launch {
            delay(150)
            // 没有可见行情时取消过期标记。
            if (quoteDemand.symbols.isEmpty() && pageReady) quotes.stale = false
            send(bridgeCommand("quotes", symbols = quoteDemand.symbols))
        }
    }

    /** 一次性读取行情。 */
    fun readQuotesOnce(symbols: List<String>) {
        // Sent only on a ready page, with duplicates removed; nothing is queued for later.
        if (symbols.isEmpty() || !pageReady) return
        evaluate(bridgeCommand("quotesOnce", symbols = symbols.distinct()))
    }

    /**
     * The first check runs after 1 second and then every 30 seconds until hostMode becomes
     * background. A check is skipped while the page is not ready, but the loop keeps going.
     */
    private fun startCloudChecks() {
        cloudCheckJob?.cancel()
        cloudCheckJob = scope.launch {
            delay(1_000)
            while (hostMode != "background") {
                if (pageReady) evaluate(bridgeCommand("cloudCheck"))
                delay(30_000)
            }
        }
    }

    /**
     * 按 0/2/4/8/15/30 秒的节律补读账号信息，直到账号有更新、页面未就绪或不再需要为止。
     */
    fun requestAccountInfo(wanted: () -> Boolean) {
        // The delays add up, so requests go out at 0, 2, 6, 14, 29 and 59 seconds after the call.
        // A new call cancels the old schedule and takes the current accountRevision as its
        // baseline.
        accountInfoJob?.cancel()
        val startRevision = accountRevision
        accountInfoJob = scope.launch {
            for (delayMillis in longArrayOf(0, 2_000, 4_000, 8_000, 15_000, 30_000)) {
                if (delayMillis > 0) delay(delayMillis)
                if (!pageReady || !wanted() || accountRevision != startRevision) return@launch
                send(bridgeCommand("accountInfo"))
            }
        }
    }

    /**
     * hostState is sent only on a real change, and through send, so it waits for readiness like
     * other commands. Background mode cancels cloud checks and writes the snapshot at once,
     * without the 2-second delay.
     */
    fun setHost(mode: String, previewVisible: Boolean) {
        if (hostMode != mode) {
            hostMode = mode
            send(bridgeCommand("hostState", mode))
        }
        if (mode == "background") {
            cloudCheckJob?.cancel()
            cloudCheckJob = null
        } else if (cloudCheckJob?.isActive != true) {
            startCloudChecks()
        }
        if (this.previewVisible != previewVisible) {
            this.previewVisible = previewVisible
            send(bridgeCommand("previewVisible", if (previewVisible) "1" else "0"))
        }
        if (mode == "background") persistSnapshot(immediately = true)
    }

    /** 指标模板的请求与回应。 */
    suspend fun templateRequest(
        op: String,
        name: String = "",
        saveSymbol: Boolean = false,
        saveInterval: Boolean = false
    ): StudyTemplateReply {
        // Applying a template waits 90,000 ms; every other op waits 30,000 ms. An early call, a
        // timeout or a page reload returns a failure reply.
        if (!pageReady) return StudyTemplateReply(false, "图表正在加载，请稍后再试。")
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<StudyTemplateReply>()
        templateWaiters[requestID] = deferred
        evaluate(
            bridgeCommand(
                "studyTemplates",
                StudyTemplateReply.command(op, name, saveSymbol, saveInterval),
                requestID
            )
        )
        // 套用等 90 秒，其余操作等 30 秒。
        val seconds = if (op == "apply") 90L else 30L
        val reply = withTimeoutOrNull(seconds * 1000) { deferred.await() }
        templateWaiters.remove(requestID)
        return reply ?: StudyTemplateReply(false, "网络较慢，请稍后再试。")
    }

    /** 关闭页面自己的设置面板与弹窗。 */
    fun closeWebDialog() {
        // The script swallows its own errors and does nothing if the page object is missing, so it
        // is harmless on a page that is not ready.
        webView.evaluateJavascript(
            "void (function(){try{window.tvWidget&&window.tvWidget.closePopupsAndDialogs()}catch(e){}})()",
            null
        )
    }

    /**
     * After 3 seconds the notice is cleared only if it still holds this text, so a newer notice is
     * not wiped.
     */
    private fun flashNotice(text: String) {
        notice = text
        scope.launch {
            delay(3_000)
            if (notice == text) notice = null
        }
    }

    fun changeForeground(value: Boolean) {
        foreground = value
        if (value) resume()
    }

    /**
     * Retries the load after a navigation failure, otherwise tells a ready page to resume; on a
     * page that is still loading it does nothing.
     */
    fun resume() {
        if (navigationFailed) retryNavigation()
        else if (pageReady) {
            send(bridgeCommand("resume"))
        }
    }

    /**
     * Reloads the entry page; onPageStarted then resets the per-document state.
     */
    fun retryNavigation() {
        navigationFailed = false
        connecting = true
        notice = null
        webView.loadUrl(AppOrigin.ENTRY)
    }

    /**
     * Tracks the network reported by the default-network callback, which hears no loss of the old
     * default when the default moves to another network. Callbacks come on a system thread, so
     * changed() moves the work onto scope and acts only when availability actually flips.
     */
    private fun watchNetwork() {
        val manager = appContext.getSystemService(ConnectivityManager::class.java) ?: return
        val networks = linkedSetOf<Network>()

        fun changed() {
            scope.launch {
                val isAvailable = networks.isNotEmpty()
                if (previousNetworkAvailable == isAvailable) return@launch
                // A return from offline also retries the logos that failed meanwhile.
                if (previousNetworkAvailable == false) logos.networkRecovered()
                previousNetworkAvailable = isAvailable
                offline = !isAvailable
                // On regaining a network, a failed load is retried or a ready page is told to
                // resume; saving is reset because an earlier save reply may never arrive.
                if (!isAvailable) return@launch
                if (navigationFailed) {
                    retryNavigation()
                } else if (pageReady) {
                    send(bridgeCommand("resume"))
                    saving = false
                }
            }
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networks.clear()
                networks += network
                changed()
            }

            override fun onLost(network: Network) {
                networks -= network
                changed()
            }
        }
        manager.registerDefaultNetworkCallback(callback)
        networkCallback = callback
        // Marks the session offline at once when no network exists at registration, before any
        // callback runs.
        if (manager.activeNetwork == null) {
            offline = true
            previousNetworkAvailable = false
        }
    }

    /**
     * Does nothing while the projection is only cache, so cached data is never written back as
     * fresh. Quotes are kept only for list symbols not starting with "###" plus the current
     * symbol, and the write waits 2 seconds so that rapid states collapse into one.
     */
    private fun persistSnapshot(immediately: Boolean = false) {
        val current = projection ?: return
        if (fromCache) return
        snapshotJob?.cancel()

        val symbols = current.lists
            .flatMap(WatchlistProjection::symbols)
            .filterNot { it.startsWith("###") }
            .plus(current.symbol)
            .toSet()
        val snapshot = ShellSnapshot(
            projection = current,
            quotes = quotes.snapshot(symbols),
            signedIn = account?.signedIn,
            profile = pageProfile,
            updatedAt = System.currentTimeMillis() / 1000
        )
        if (immediately) {
            snapshotFile.save(snapshot)
            return
        }

        snapshotJob = scope.launch {
            delay(2_000)
            snapshotFile.save(snapshot)
        }
    }

    /**
     * Completes every outstanding waiter with a failure value so that suspended callers resume
     * right away. Account waiters get documentChanged = true, which sends runAccountAction on to
     * wait for the next hello.
     */
    private fun documentGone() {
        pageReady = false
        searchResults = emptyList()
        searchRequestID = null
        searchFilters = emptyMap()
        searching = false
        helloReceived = false
        accountWaiters.values.forEach {
            it.complete(AccountActionResult(false, "", documentChanged = true))
        }
        accountWaiters.clear()
        privacyWaiters.values.forEach { it.complete(null) }
        privacyWaiters.clear()
        drawingToolsWaiters.values.forEach { it.complete(null) }
        drawingToolsWaiters.clear()
        indicatorWaiters.values.forEach {
            it.complete(IndicatorReply(false, "图表已重新加载，请重试。"))
        }
        indicatorWaiters.clear()
        templateWaiters.values.forEach {
            it.complete(StudyTemplateReply(false, "图表已重新加载，请重试。"))
        }
        templateWaiters.clear()
        webDialogOpen = false
        alertWaiters.values.forEach {
            it.complete(AlertReply(false, "图表已重新加载，请重试。"))
        }
        alertWaiters.clear()
        accountPanelWaiters.values.forEach { it.complete(null to "") }
        accountPanelWaiters.clear()
    }

    /**
     * Waits up to 60 seconds for the page's reply. When the page reloads meanwhile, for instance
     * after a login redirect, it waits up to 30 more seconds for the next hello; a non-null
     * profile other than "anonymous" counts as success.
     */
    suspend fun runAccountAction(action: String, fields: AccountFields): AccountActionResult {
        if (!helloReceived) return AccountActionResult(false, "页面加载中，请稍后再试。")
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<AccountActionResult>()
        accountWaiters[requestID] = deferred
        send(bridgeCommand("accountAction", value = fields.command(action), requestID = requestID))
        var result = withTimeoutOrNull(60_000) { deferred.await() }
        // On timeout the waiter is removed here; a completed waiter was already removed by its
        // reply.
        if (result == null) {
            result = AccountActionResult(false, "网络较慢，请稍后再试。")
            accountWaiters.remove(requestID)
        }
        if (!result.documentChanged) return result

        // 页面已重新加载：等新文档的 hello 带回 profile，判断登录是否完成。
        val profileReady = CompletableDeferred<String?>()
        helloWaiters += profileReady
        val profile = withTimeoutOrNull(30_000) { profileReady.await() }
        helloWaiters -= profileReady
        return if (profile != null && profile != "anonymous") {
            AccountActionResult(true, "")
        } else {
            AccountActionResult(false, "登录未完成，请重试。")
        }
    }

    /** 读取账号控制面板的状态。 */
    suspend fun loadAccountPanel(): Pair<AccountPanelState?, String> {
        // Uses evaluate directly, so the command is sent after hello even before pageReady and is
        // never queued.
        if (!helloReceived) return null to "页面加载中，请稍后再试。"
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<Pair<AccountPanelState?, String>>()
        accountPanelWaiters[requestID] = deferred
        evaluate(bridgeCommand("accountPanel", requestID = requestID))
        val result = withTimeoutOrNull(30_000) { deferred.await() }
        accountPanelWaiters.remove(requestID)
        return result ?: (null to "网络较慢，请稍后再试。")
    }

    suspend fun runAccountPanelAction(
        action: String,
        values: JSONObject = JSONObject()
    ): AccountActionResult {
        // The values are copied through toString before "action" is added, so the caller's
        // JSONObject is left unchanged.
        if (!helloReceived) return AccountActionResult(false, "页面加载中，请稍后再试。")
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<AccountActionResult>()
        accountWaiters[requestID] = deferred
        evaluate(
            bridgeCommand(
                "accountAction",
                JSONObject(values.toString()).put("action", action).toString(),
                requestID
            )
        )
        val result = withTimeoutOrNull(60_000) { deferred.await() }
        accountWaiters.remove(requestID)
        return result ?: AccountActionResult(false, "网络较慢，请稍后再试。")
    }

    /**
     * Returns null before hello, after 10 seconds without a reply, or when the resolved location
     * is refused.
     */
    suspend fun privacyPolicy(): PrivacyPolicyLocation? {
        if (!helloReceived) return null
        val requestID = java.util.UUID.randomUUID().toString()
        val deferred = CompletableDeferred<PrivacyPolicyLocation?>()
        privacyWaiters[requestID] = deferred
        send(bridgeCommand("privacy", requestID = requestID))
        val location = withTimeoutOrNull(10_000) { deferred.await() }
        privacyWaiters.remove(requestID)
        return location
    }

    /**
     * A reload runs onPageStarted again, which fails the open waiters and brings back the cached
     * projection.
     */
    fun reloadPage() {
        webView.evaluateJavascript("location.reload()", null)
    }

    /** 把推送令牌交给页面。 */
    fun sendPushToken(token: String?) {
        // Not queued: a token given before readiness is dropped, so callers send it again after
        // readiness.
        if (!pageReady || token.isNullOrEmpty()) return
        send(bridgeCommand("pushToken", PushRegistry.command(appContext, token)))
    }

    /**
     * The snapshot and cachedProfile are cleared before logout is sent, so the next launch does
     * not restore this account's chart.
     */
    fun logout() {
        snapshotFile.clear()
        cachedProfile = null
        send(bridgeCommand("logout"))
    }

    fun openAccountScreen(screen: AccountScreen) {
        accountScreen = screen
    }

    fun closeAccountScreen() {
        accountScreen = null
    }

    /**
     * Applies the same interception rules as the WebView client, for callers that hold a request
     * themselves.
     */
    fun interceptForPolicy(request: WebResourceRequest): WebResourceResponse? =
        pageServer.intercept(request)

    private fun probeOrigin() {}

    /**
     * Sets offline for updateNetworkState, the update of the validated-network watcher
     * (WatchNetworkCallback).
     */
    internal fun setOffline(value: Boolean) {
        offline = value
    }

    /**
     * WatchNetworkCallback's report: the set is copied on the callback's thread and applied on
     * scope, so updateNetworkState touches the fields only on the main thread.
     */
    internal fun watchNetworkChanged(available: Set<Network>) {
        val networks = synchronized(available) { available.toSet() }
        scope.launch { updateNetworkState(networks, this@TradingSession) }
    }

    /**
     * Cancels the coroutines and unregisters the network callback before the WebView is destroyed,
     * so nothing of this session runs afterwards.
     */
    fun destroy() {
        scope.cancel()
        networkCallback?.let {
            appContext.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it)
        }
        networkCallback = null
        webView.destroy()
    }

    private val evaluateScript = "void window.GardeRoIOS.receive("

    /**
     * The command's JSON text forms the argument of a JavaScript call. No readiness check is made
     * here; callers are responsible for it.
     */
    private fun evaluate(command: JSONObject) {
        webView.evaluateJavascript("$evaluateScript$command)", null)
    }
}
