/*
 * The main screen's jobs, one test each, through MainActivity with the stand-in chart page and the
 * HTTPS stub server, and the harmless mistakes the screen checks for.
 */
package com.gardero.android

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.webkit.RenderProcessGoneDetail
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.gardero.android.stubs.DrawingModel
import com.gardero.android.stubs.StandInPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/**
 * Every test runs under Robolectric on the PHONE qualifiers (393 by 852 dp at xxhdpi) and first
 * calls ready(), which polls until session.pageReady. Each poll advances the main looper and
 * Compose's clock by 50 ms, up to 400 polls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class MainScreenTest {
    @get:Rule
    val rule = screenRule()

    /**
     * Matching is exact unless substring is set, which is the reverse of shown(), whose default is
     * a substring match.
     */
    private fun text(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring)
    /**
     * Tests call this to leave the chart for the page that holds the watchlists and the menu.
     * Later they check that the same content description is back, which shows that the chart is
     * showing again.
     */
    private fun collapse() = rule.onNodeWithContentDescription("收起图表").performClick()

    /** Holds the zone showing [label] past the tap time, moves it by [rows] scrub rows (up is positive) and lets go. */
    private fun scrub(label: String, rows: Int) {
        // Requiring a click action as well picks the tappable zone rather than another node with
        // the same text.
        val zone = rule.onNode(hasText(label) and hasClickAction())
        zone.performTouchInput { down(center) }
        // Holding for 300 ms before moving makes the gesture a hold-and-drag rather than a tap.
        rule.mainClock.advanceTimeBy(300)
        // Up is negative y, so rows = 1 moves 36 dp up, which is 108 px at the test's xxhdpi
        // density, and rows = -1 moves the same distance down.
        zone.performTouchInput { moveBy(Offset(0f, -rows * 36.dp.toPx())); up() }
        // Gives the release 200 ms on both clocks to reach the session and the page.
        rule.pass()
    }

    @Test
    fun startShowsTheChartItsSymbolPeriodAndControls() {
        rule.ready()
        text("000001").assertExists()
        // The symbol's name arrives after the page is ready, so the test polls for it instead of
        // asserting at once.
        rule.until { rule.shown("上证指数", substring = false) }
        text("1天").assertExists()
        listOf("收起图表", "撤销", "分析中心", "画线工具").forEach { rule.onNodeWithContentDescription(it).assertExists() }
        text("正在载入图表…").assertDoesNotExist()
        val chart = rule.session.webView
        assertTrue(chart.isAttachedToWindow && chart.visibility == View.VISIBLE)
    }

    @Test
    fun periodPickerChangesTheResolutionAndOpensCustomPeriods() {
        rule.ready()
        text("1天").performClick()
        text("1小时").performClick()
        // The session keeps the period as minutes, so one hour is expected as "60".
        rule.until { rule.session.projection?.resolution == "60" }
        text("自定义周期", substring = true).performClick()
        // The custom-period sheet covers the screen; back closes it and the picker stays closed.
        text("000001").assertDoesNotExist()
        rule.back()
        text("000001").assertExists()
        text("自定义周期", substring = true).assertDoesNotExist()
    }

    @Test
    fun scrubbingChangesSymbolOrPeriodOnlyWhenReleasedElsewhere() {
        rule.ready()
        // A long press with no movement must send no "symbol" command.
        text("000001").performTouchInput { longClick() }
        rule.pass()
        assertEquals(emptyList<Any>(), rule.sent("symbol"))
        scrub("000001", 1)
        rule.until { rule.session.projection?.symbol == "SZSE:399001" }
        // Scrubbing the period one row down lands on "240". The final check shows that this sends
        // no further "symbol" command.
        scrub("1天", -1)
        rule.until { rule.session.projection?.resolution == "240" }
        assertEquals(listOf("SZSE:399001"), rule.sent("symbol").map { it.optString("value") })
    }

    @Test
    fun watchlistPageShowsListsGroupsQuotesMarksAndOpensASymbol() {
        rule.ready()
        collapse()
        // The mini chart draws the last 60 bars of the chart's symbol and period at once; the rows show their logos.
        rule.until { rule.session.preview.prices.size == 60 && rule.session.logos.image("SSE:600519") != null }
        text("深市").assertExists()
        rule.until { rule.shown("贵州茅台") }
        rule.onNodeWithContentDescription("红色标记", substring = true).assertExists()
        rule.until { rule.session.quotes.box("SSE:600519").quote != null }
        // The assertion uses whatever price text the quote box holds rather than a fixed number;
        // the until above makes the two !! safe.
        text(rule.session.quotes.box("SSE:600519").quote!!.priceText!!, substring = true).assertExists()
        // The red mark gathers the flagged rows; a second tap returns to the list.
        text("红色").performClick()
        assertTrue(!rule.shown("深证成指") && rule.shown("贵州茅台"))
        text("红色").performClick()
        // Collapsing the group hides the members after its first symbol.
        text("深市").performClick()
        rule.until { !rule.shown("贵州茅台") }
        text("深市").performClick()
        rule.until { rule.shown("贵州茅台") }
        // A blank name cannot be confirmed; a real one is sent and shown.
        text("深市").performTouchInput { longClick() }
        // A name of only spaces counts as blank, so the confirm button stays disabled.
        rule.onNodeWithText("分组名称").performTextReplacement("  ")
        text("确定").assertIsNotEnabled()
        rule.onNodeWithText("分组名称").performTextReplacement("科技")
        text("确定").performClick()
        rule.until { rule.shown("科技") }
        // The group command's value is itself a JSON string, so it is parsed again to read its op.
        assertEquals("rename", JSONObject(rule.sent("watchlistGroup").last().optString("value")).optString("op"))
        text("深证成指", substring = true).performClick()
        rule.until { rule.session.projection?.symbol == "SZSE:399001" }
        rule.onNodeWithContentDescription("收起图表").assertExists()
        // The second list, with its header rows.
        collapse()
        text("银行").performClick()
        rule.until { rule.shown("股份行", substring = false) && rule.shown("招商银行") && !rule.shown("深市") }
    }

    @Test
    fun menuTilesDoTheirJobsAndLogoutSignsOut() {
        rule.ready()
        collapse()
        text("菜单").performClick()
        text("外观").performClick()
        rule.until { rule.session.projection?.theme == "dark" }
        // model() fetches or creates the page's drawing model, and the test seeds it with one
        // selected drawing so the delete tile has something to remove.
        val drawing = rule.page.model("drawing") { DrawingModel() }.apply { drawingCount = 1; selected = true }
        text("删除所选画线").performClick()
        rule.until { drawing.drawingCount == 0 }
        // Tiles of native sheets open them over the screen.
        listOf("指标", "布局设置").forEach {
            text(it).performClick()
            text("外观").assertDoesNotExist()
            rule.back()
        }
        // The chart settings open in the page, so the chart comes back; back closes them.
        text("图表设置").performClick()
        rule.until { rule.session.webDialogOpen }
        text("000001").assertExists()
        rule.back()
        rule.until { !rule.session.webDialogOpen }
        // Registers through the page's fetch with the display name "Ann", which the account card
        // is expected to show after accountInfo.
        rule.page.register()
        rule.session.send("accountInfo")
        rule.until { rule.session.account?.signedIn == true }
        collapse()
        text("Ann").assertExists()
        text("退出登录").performClick()
        // After logout the page must also switch to the anonymous profile, not just the session.
        rule.until { rule.session.account?.signedIn != true && rule.page.profile == "anonymous" }
        rule.onNodeWithContentDescription("收起图表").assertExists()
    }

    @Test
    fun undoOfflineNoticeAndFiredAlert() {
        rule.ready()
        rule.session.send("symbol", "SSE:600519")
        rule.until { rule.session.projection?.symbol == "SSE:600519" }
        rule.onNodeWithContentDescription("撤销").performClick()
        rule.until { rule.session.projection?.symbol == "SSE:000001" }
        // Calling onAvailable and then onLost on every registered callback makes the session see
        // the network drop, which should bring up the offline notice.
        val network = ShadowNetwork.newInstance(7)
        val context = ApplicationProvider.getApplicationContext<Context>()
        val callbacks = shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onAvailable(network) }
        callbacks.forEach { it.onLost(network) }
        rule.pass()
        text("离线", substring = true).assertExists()
        // Saving while signed out raises a notice, and tapping the notice clears session.notice.
        rule.session.send("save")
        rule.until { rule.shown("请先登录") }
        text("请先登录", substring = true).performClick()
        assertNull(rule.session.notice)
        // Posts one alert event in the shape the page's price checks produce.
        fun fire(id: Int) = rule.page.post(
            "alertFired",
            JSONObject().put("alertEvents", JSONArray().put(JSONObject().put("id", id).put("name", "突破 $id").put("symbolLabel", "000001")))
        )
        fire(1)
        // Closing the first alert must remove it from the screen without opening the log.
        rule.onNodeWithContentDescription("关闭警报").performClick()
        text("突破 1").assertDoesNotExist()
        fire(2)
        text("突破 2").performClick()
        // Opening it shows the alert log over the screen.
        assertTrue(rule.session.firedAlerts.isEmpty() && !rule.shown("000001"))
    }

    @Test
    fun helpAndAboutOpenAndClose() {
        rule.ready()
        collapse()
        text("菜单").performClick()
        text("使用帮助").performClick()
        text("撤销按钮撤销图表上的上一步操作。").assertExists()
        text("好").performClick()
        text("关于").performClick()
        // Both the version name and code come from BuildConfig, so the test stays valid across
        // builds.
        text("版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）").assertExists()
        text("WebView：com.android.webview 1.0").assertExists()
        text("好").performClick()
        text("WebView：", substring = true).assertDoesNotExist()
    }

    @Test
    fun aLostRendererRecreatesTheActivityWithANewSession() {
        rule.ready()
        val old = rule.session
        old.send("resolution", "1W")
        // pass(2500) runs 50 steps of 50 ms, enough for the snapshot written 2 s after the state
        // change.
        rule.pass(2_500) // the snapshot is written 2 s after the state
        // A crash report with didCrash true is delivered on the UI thread through the
        // WebViewClient that the shadow exposes.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        rule.runOnUiThread { shadowOf(old.webView).webViewClient.onRenderProcessGone(old.webView, gone) }
        // The session is compared by identity, because recreating the activity builds a new
        // TradingSession.
        rule.until { rule.session !== old }
        // The cached screen shows the chart as it was until the new page, which kept it, is ready.
        assertEquals("1W", rule.session.projection?.resolution)
        rule.until { rule.session.pageReady }
        assertEquals("1W", rule.session.projection?.resolution)
        assertNotSame(old.webView, rule.session.webView)
        assertNull(StandInPage.of(old.webView).documentID)
        // The old session's network callback went with it.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        // Exactly one callback left means the recreated session's own, so the old one was
        // unregistered.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
    }

    @Test
    fun backgroundTellsThePageAndForegroundResumes() {
        rule.ready()
        // Moving to CREATED stops the activity, which should put the page into background mode.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.until { rule.page.hostMode == "background" }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After RESUMED the page must be back in chart mode and must also have received a "resume"
        // command.
        rule.until { rule.page.hostMode == "chart" && rule.sent("resume").isNotEmpty() }
    }
}
