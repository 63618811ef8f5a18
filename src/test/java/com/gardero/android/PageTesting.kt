/*
 * What the core tests share: the session as the app builds it, its stand-in page, and waiting on
 * the main looper (where the page, the bridge and the session run) for IO work to come back.
 */
package com.gardero.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardero.android.stubs.StandInPage
import com.gardero.android.stubs.StubAccount
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

internal fun newSession() = TradingSession(ApplicationProvider.getApplicationContext())

internal val TradingSession.page: StandInPage get() = StandInPage.of(webView)

/** Runs the main looper, [millis] of its clock ahead. */
internal fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done], giving IO threads (gateway, stub server) time to answer. */
internal fun waitFor(done: () -> Boolean) {
    repeat(1500) {
        idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

internal fun ready(session: TradingSession = newSession()) = session.also { waitFor { it.pageReady } }

/** The page's own fetch through the app; the status and parsed body of the reply. */
internal fun StandInPage.call(path: String, method: String = "GET", body: JSONObject? = null): Pair<Int, JSONObject> {
    var reply: Pair<Int, JSONObject>? = null
    fetch(path, method, body?.toString()) { status, text -> reply = status to JSONObject(text.ifEmpty { "{}" }) }
    waitFor { reply != null }
    return reply!!
}

/** Registers a new user on the account stub through the page's /__app__/auth/register; returns the user id. */
internal fun StandInPage.register(phone: String = "139" + System.nanoTime().toString().takeLast(8)): String {
    val (status, body) = call(
        "/__app__/auth/register", "POST",
        JSONObject().put("phone", phone).put("password", "pw123456").put("code", StubAccount.CODE).put("consent", true)
            .put("display_name", "Ann")
    )
    check(status == 200) { "register: $status $body" }
    return body.getJSONObject("user").getString("id")
}
