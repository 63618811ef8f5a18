/*
 * Faults in the rules the core rests on: the bridge's envelope checks, waiters failed when the
 * document changes, the gateway's path rules, and token refresh and forgetting.
 */
package com.gardero.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.gardero.android.AppServices.Route
import com.gardero.android.AppServices.Service
import com.gardero.android.stubs.StubAccount
import com.gardero.android.stubs.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These tests feed malformed, foreign or out-of-date input into the core and check that nothing
 * changes, or that it fails in the expected way. Envelope tests post raw strings through the page
 * and watch syncStatus. The waiter test parks four requests and then reloads the document. Route
 * tests call AppServices directly. Token tests make real gateway calls and edit StubAccount's
 * token maps to stand for revocation upstream.
 */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun envelopesOfAnotherVersionFrameDocumentOrOldSequenceAreDropped() {
        val session = ready()
        val page = session.page
        val first = page.documentID
        // sync builds a full sync envelope whose status text is unique to each call, so the
        // assertions can tell which message got through. By default it uses document doc2 at
        // version 1.
        fun sync(status: String, sequence: Int, document: String? = "doc2", version: Int = 1) = JSONObject()
            .put("version", version).put("documentID", document).put("sequence", sequence).put("kind", "sync")
            .put("syncStatus", status).toString()
        // Each of these three envelopes fails a different check: the first is not JSON, the second
        // is version 2, and the third comes from a frame other than the main frame.
        page.postRaw("not json")
        page.postRaw(sync("a", 50, first, version = 2))
        page.postRaw(sync("b", 51, first), mainFrame = false)
        assertEquals("pending", session.syncStatus)
        // A new hello sets the document and the sequence every later message must pass.
        page.post("hello", JSONObject().put("profile", "anonymous"), documentID = "doc2", sequence = 10)
        // After the hello at sequence 10, a sequence of 10 is not new enough. The first document
        // is no longer current even at sequence 60. Only sequence 11 on doc2 gets through.
        page.postRaw(sync("c", 10))
        page.postRaw(sync("d", 60, first))
        assertEquals("pending", session.syncStatus)
        page.postRaw(sync("e", 11))
        assertEquals("e", session.syncStatus)
    }

    @Test
    fun waitersFailWhenTheDocumentChanges() {
        val session = ready()
        // Main.immediate runs each launch body straight away up to its first suspension, so all
        // four requests are already waiting before the reload.
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        // tools starts out non-null, so a later null shows that the waiter really finished with
        // null rather than never finishing.
        var tools: DrawingToolsState? = DrawingToolsState.from(JSONObject())
        var alert: AlertReply? = null
        var template: StudyTemplateReply? = null
        var account: AccountActionResult? = null
        scope.launch { tools = session.drawingTools("state") }
        scope.launch { alert = session.alertRequest("list") }
        scope.launch { template = session.templateRequest("list") }
        scope.launch { account = session.runAccountAction("login", AccountFields("13900000000", "pw")) }
        // Reloading the page changes the document ID, which ends every request parked above.
        session.retryNavigation()
        // Waiting on account alone is enough, because the other three results are asserted as
        // already settled once it is done.
        waitFor { account != null }
        assertNull(tools)
        assertEquals(AlertReply(false, "图表已重新加载，请重试。"), alert)
        assertEquals(StudyTemplateReply(false, "图表已重新加载，请重试。"), template)
        // The account action waits for the next document's hello, which is still anonymous.
        assertEquals(AccountActionResult(false, "登录未完成，请重试。"), account)
    }

    @Test
    fun gatewayRoutesAdmitOnlyKnownServicesAndSafePaths() {
        val app = AppOrigin.ORIGIN + "/__app__/"
        // The examples show that Upstream's flag is true for paths under up and false for paths
        // under open. The query string is split off from the path.
        assertEquals(Route.Session, AppServices.route(app + "session"))
        assertEquals(Route.Auth("logout"), AppServices.route(app + "auth/logout"))
        assertEquals(Route.Upstream(Service.DATA, "/news/a/b", "x=1", true), AppServices.route(app + "up/data/news/a/b?x=1"))
        assertEquals(Route.Upstream(Service.MARKET, "/v1/market/q", null, false), AppServices.route(app + "open/market/v1/market/q"))
        assertEquals("https://stream.vendorchat.example/app-market/v1/market/q?a=1", AppServices.url(Service.MARKET, "/v1/market/q", "a=1"))
        // Each of these is refused: an unknown auth action, a service used outside its allowed
        // area, an unknown service or prefix, dot segments, empty segments and a trailing slash.
        listOf(
            "auth/become", "up/market/news/x", "up/data/news/../account/x", "up/data/news//x", "up/data/news/",
            "up/mail/news/x", "up/data/private/x", "down/data/news/x",
        ).forEach { assertNull(it, AppServices.route(app + it)) }
        // A different port, user info in the URL, plain HTTP or another host each gives null, so
        // only the exact app origin is routed.
        listOf("https://app-host.example:8443", "https://u@app-host.example", "http://app-host.example", "https://other.example")
            .forEach { assertNull(it, AppServices.route("$it/__app__/session")) }
    }

    @Test
    fun tokensRefreshOnceForConcurrentCallsAndBeforeExpiryAndARefusedRefreshForgets() {
        StubServer.start()
        val page = ready().page
        page.register()
        val store = LoginStore(context)
        val login = store.read()!!
        // Two calls meet the 401 together; a refresh token works once, so a second refresh would fail.
        StubAccount.byAccess.remove(login.accessToken)
        val statuses = mutableListOf<Int>()
        // Both fetches receive the 401 together. Two 200s can only come from a single shared
        // refresh, because each refresh token works only once.
        repeat(2) { page.fetch("/__app__/up/account/account/me") { status, _ -> statuses += status } }
        waitFor { statuses.size == 2 }
        assertEquals(listOf(200, 200), statuses)
        val refreshed = store.read()!!
        // A changed refresh token shows that the refresh rotated it.
        assertNotEquals(login.refreshToken, refreshed.refreshToken)
        // A stored login about to expire is refreshed before its first use.
        store.write(refreshed.copy(accessExpiresAt = 0))
        // A new session reads the nearly expired login from the store and refreshes it before its
        // first call.
        val next = ready().page
        assertEquals(200, next.call("/__app__/up/account/account/me").first)
        val current = store.read()!!
        assertNotEquals(refreshed.accessToken, current.accessToken)
        // Revoked upstream: the refresh is refused and the login forgotten.
        StubAccount.byAccess.remove(current.accessToken)
        StubAccount.byRefresh.remove(current.refreshToken)
        assertEquals(401, next.call("/__app__/up/account/account/me").first)
        assertNull(store.read())
        assertFalse(next.call("/__app__/session").second.getBoolean("signed_in"))
        // A caller cancelled during its refresh leaves none waiting after it.
        next.register()
        store.write(store.read()!!.copy(accessExpiresAt = 0))
        // A gateway built directly on the same store, so the cancellation case is tested without a
        // page.
        val gateway = AppGateway(store)
        val me = Route.Upstream(Service.ACCOUNT, "/account/me", null, true)
        // With UNDISPATCHED, the first handle runs on this thread until it suspends inside the
        // refresh, and is then cancelled. The second call must still finish within 10 s, which it
        // could not do if it were left waiting on the cancelled refresh.
        CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) { gateway.handle(me, "GET", emptyMap(), null) }.cancel()
        assertEquals(200, runBlocking { withTimeout(10_000) { gateway.handle(me, "GET", emptyMap(), null) } }.status)
    }
}
