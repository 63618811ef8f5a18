/*
 * The jobs of the core, one test each, through TradingSession as the app builds it, with the
 * stand-in chart page and the HTTPS stub server.
 */
package com.gardero.android

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardero.android.stubs.StubAccount
import com.gardero.android.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Each test builds its own TradingSession with newSession or ready, drives it through send, page
 * posts or network callbacks, then uses waitFor or idle until the asserted state appears. Tests
 * that fetch accounts or quotes call StubServer.start first. In the cache test, three sessions run
 * in sequence and each one reads what the previous one left, so its steps cannot be reordered or
 * split across tests.
 */
@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pageLoadsReplaysTheLatestChoiceAndStartsCloudChecks() {
        val session = newSession()
        // Two symbols are chosen while the session is still connecting. Only the later one is
        // replayed to the page, so the page receives exactly one symbol command.
        session.send("symbol", "SZSE:000002")
        session.send("symbol", "SSE:600036")
        assertTrue(session.connecting)
        waitFor { session.pageReady }
        assertFalse(session.connecting)
        waitFor { session.projection?.symbol == "SSE:600036" }
        assertEquals(listOf("SSE:600036"), session.page.received.filter { it.optString("action") == "symbol" }.map { it.optString("value") })
        // syncStatus stays pending until idle(1_000) has advanced the main looper by a second.
        // After that the cloud check has reported local.
        assertEquals("pending", session.syncStatus)
        idle(1_000)
        assertEquals("local", session.syncStatus)
    }

    @Test
    fun queuedCommandsReplayInOrderAndStaleMessagesAreDropped() {
        val session = newSession()
        // Main-looper tasks run one at a time until the page has a URL. The two commands below are
        // therefore sent while a load is under way but before the page is ready.
        while (session.page.url == null) shadowOf(Looper.getMainLooper()).runOneTask() // the page is loading
        session.send("resolution", "60")
        session.send("undo")
        // Both queued commands are replayed in the order they were sent. Because the undo follows
        // the resolution change, the projection ends at 1D rather than 60.
        ready(session)
        waitFor { session.page.received.any { it.optString("action") == "undo" } }
        assertEquals("1D", session.projection?.resolution)
        val page = session.page
        // The same sync body is posted three times. It is dropped when tagged with an unknown
        // document ID and when tagged with sequence 1, which is older than what the page has
        // already sent. Only the default tagging changes syncStatus.
        val stale = JSONObject().put("syncStatus", "synced")
        page.post("sync", stale, documentID = "gone")
        page.post("sync", stale, sequence = 1)
        assertEquals("pending", session.syncStatus)
        page.post("sync", stale)
        assertEquals("synced", session.syncStatus)
    }

    @Test
    fun accountFetchesGoThroughTheGatewayWithTheStoredLogin() {
        StubServer.start()
        val session = ready()
        val page = session.page
        // register signs up through the page. The session stores the resulting login, and its
        // userID must match the one reported by the page's session endpoint.
        val user = page.register()
        val store = LoginStore(context)
        val login = store.read()!!
        assertEquals(user, login.userID)
        assertEquals(user, page.call("/__app__/session").second.getString("user_id"))
        // The access token is revoked upstream: one refresh, then the retry succeeds.
        StubAccount.byAccess.remove(login.accessToken)
        session.send("accountInfo")
        waitFor { session.account != null }
        assertEquals(MobileAccount(true, "Ann"), session.account)
        // The stored access token differs from the old one, which shows that the refresh ran
        // before the account fetch succeeded.
        assertTrue(store.read()!!.accessToken != login.accessToken)
        val document = page.documentID
        // logout reloads the page, so the wait looks for a new documentID as well as pageReady.
        // After that, the profile, the store and the session endpoint must all show the user
        // signed out.
        session.logout()
        waitFor { session.pageReady && page.documentID != document }
        assertEquals("anonymous", page.profile)
        assertNull(store.read())
        assertFalse(page.call("/__app__/session").second.getBoolean("signed_in"))
    }

    @Test
    fun pageServerServesAssetsAndRefusesOtherPathsAndMethods() {
        val page = ready().page
        // page.request answers the way the app's request handling does. A bundled asset gives 200
        // with its MIME type, an unknown path under the origin gives 404, a POST to the session
        // endpoint gives 405, and a URL outside the origin gives no response at all.
        val entry = page.request(AppOrigin.ENTRY)!!
        assertEquals(200, entry.statusCode)
        assertEquals("text/html", entry.mimeType)
        assertEquals(404, page.request("${AppOrigin.ORIGIN}/ios/missing.js")!!.statusCode)
        assertEquals(405, page.request("${AppOrigin.ORIGIN}/__app__/session", "POST")!!.statusCode)
        assertNull(page.request("https://elsewhere.example/ios/"))
    }

    @Test
    fun visibleQuotesArriveAndGoStaleOnQuoteError() {
        StubServer.start()
        val session = ready()
        session.showQuote("SSE:600519", true)
        // idle(150) runs the work queued by showQuote before the wait starts polling this symbol's
        // quote box.
        idle(150)
        waitFor { session.quotes.box("SSE:600519").quote != null }
        assertFalse(session.quotes.stale)
        // Reading once for a symbol the server does not know makes the quote read fail. That
        // failure marks the whole quote set stale, not just one box.
        session.readQuotesOnce(listOf("NO SUCH"))
        waitFor { session.quotes.stale }
    }

    @Test
    fun lastScreenShowsFromCacheAndAnotherProfilesCacheIsDropped() {
        StubServer.start()
        val first = ready()
        first.showQuote("SSE:600519", true)
        idle(150)
        waitFor { first.quotes.box("SSE:600519").quote != null }
        first.send("symbol", "SZSE:000002")
        // idle(3_000) gives the session time to save the last screen before destroy. The next
        // session shows that saved screen before its page has loaded.
        idle(3_000)
        first.destroy()

        val second = newSession()
        assertEquals("SZSE:000002", second.projection?.symbol)
        assertTrue(second.fromCache)
        second.page.symbol = "SSE:000001" // the page's storage now holds another chart
        // When the page is ready, the symbol held in the page's storage replaces the cached one.
        // The cached quote is still kept because the profile has not changed.
        ready(second)
        assertFalse(second.fromCache)
        assertEquals("SSE:000001", second.projection?.symbol)
        assertNotNull(second.quotes.box("SSE:600519").quote)
        idle(2_000)
        // Signing up just before destroy means the next start's page reports a different profile
        // from the one the quote cache was written under.
        second.page.register()
        second.destroy()

        // The next start's page belongs to the user who signed in meanwhile.
        val third = newSession()
        // Until its page says hello, the third session still shows the cached quote. The
        // assertions after ready show the cached quote is dropped once the page reports the new
        // profile.
        assertNotNull(third.quotes.box("SSE:600519").quote)
        ready(third)
        assertNull(third.quotes.box("SSE:600519").quote)
    }

    @Test
    fun networkLossSetsOfflineAndItsReturnRetriesAFailedNavigation() {
        val session = ready()
        // newInstance takes a network ID. These tests only need 7 and 8 to differ, so that the
        // session sees two separate networks.
        val network = ShadowNetwork.newInstance(7)
        // These are the callbacks the session registered with ConnectivityManager. Calling them
        // directly stands for the system reporting network changes.
        val callbacks = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onAvailable(network) }
        idle()
        assertFalse(session.offline)
        callbacks.forEach { it.onLost(network) }
        idle()
        assertTrue(session.offline)
        // Loading a URL outside the app origin while offline leaves the page not ready and sets a
        // notice.
        session.webView.loadUrl("https://elsewhere.example/")
        idle()
        assertFalse(session.pageReady)
        assertNotNull(session.notice)
        // When the network returns, the failed navigation is retried to the app entry, not to the
        // foreign URL that failed.
        callbacks.forEach { it.onAvailable(network) }
        waitFor { session.pageReady }
        assertFalse(session.offline)
        assertEquals(AppOrigin.ENTRY, session.page.url)
        // The default network moves to another, and losing that one is offline again.
        val mobile = ShadowNetwork.newInstance(8)
        // The new network becomes available while network 7 was never reported lost. Losing it
        // still makes the session offline, which shows the session follows the most recent
        // network.
        callbacks.forEach { it.onAvailable(mobile); it.onLost(mobile) }
        idle()
        assertTrue(session.offline)
    }
}
