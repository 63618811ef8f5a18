/*
 * What the tests through MainActivity share: the activity under the Compose rule with the stub
 * server running, its session and stand-in page, and letting time pass on both the main looper
 * (the page, the bridge, the session) and Compose's clock.
 */
package com.gardero.android

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.gardero.android.stubs.StandInPage
import com.gardero.android.stubs.StubServer
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A phone's screen, as the launcher shows it. */
const val PHONE = "w393dp-h852dp-xxhdpi"

typealias ScreenRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity under the Compose rule; the stub server starts first (one already running answers). */
internal fun screenRule(): ScreenRule {
    StubServer.start()
    return createAndroidComposeRule<MainActivity>()
}

internal val ScreenRule.session: TradingSession
    get() = MainActivity::class.java.getDeclaredField("session").apply { isAccessible = true }.get(activity) as TradingSession

internal val ScreenRule.page: StandInPage get() = StandInPage.of(session.webView)

/** The commands the page received with this action. */
internal fun ScreenRule.sent(action: String) = page.received.filter { it.optString("action") == action }

/** Lets [millis] pass on the main looper and on Compose's clock, in 50 ms steps. */
internal fun ScreenRule.pass(millis: Long = 200) = repeat((millis / 50).toInt().coerceAtLeast(1)) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    mainClock.advanceTimeBy(50)
    waitForIdle()
}

/** Lets time pass until [done]; the gateway's IO to the stub server runs on real threads. */
internal fun ScreenRule.until(done: () -> Boolean) {
    repeat(400) {
        pass(50)
        if (done()) return
        Thread.sleep(5)
    }
    fail("timed out")
}

internal fun ScreenRule.ready() = until { session.pageReady }

/** Whether a node shows [text], or a part of its text with [substring]. */
internal fun ScreenRule.shown(text: String, substring: Boolean = true) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Back as the system sends it. */
internal fun ScreenRule.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    pass()
}
