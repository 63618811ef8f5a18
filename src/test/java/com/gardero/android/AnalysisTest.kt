/*
 * The analysis area's jobs, one test each, through MainActivity with the stand-in chart page and
 * the HTTPS stub server: the analysis hub with save and load-from-cloud, the chart-layout,
 * study-template and custom-period sheets, and symbol search, with the harmless mistakes the forms
 * check for.
 */
package com.gardero.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.gardero.android.stubs.StandInPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AnalysisTest {
    @get:Rule
    val rule = screenRule()

    private fun text(text: String) = rule.onNodeWithText(text)
    /**
     * This targets the only editable node on screen, and fails if there are none or several.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun swipeAndDelete(row: String) {
        text(row).performTouchInput { swipeLeft() }
        rule.pass()
        text("删除").performClick()
    }
    /** Signs up on the account stub as the page would, which then loads again signed in. */
    private fun signIn() {
        rule.ready()
        // Registration happens on the stub; the reload then makes the page come up signed in. The
        // wait needs both the sign-in and `pageReady`.
        rule.page.register()
        rule.page.reload()
        rule.until { rule.page.signedIn && rule.session.pageReady }
    }
    private fun hub() {
        rule.ready()
        rule.onNodeWithContentDescription("分析中心").performClick()
        rule.pass()
    }
    private fun search() {
        rule.ready()
        text("000001").performClick()
        // This waits until the first page of results has arrived.
        rule.until { rule.session.searchResults.isNotEmpty() }
    }

    @Test
    fun hubOpensWithItsTilesAndSyncFooter() {
        hub()
        listOf("图表布局", "保存布局", "应用模板", "买卖点", "设置").forEach { text(it).assertExists() }
        rule.until { rule.shown("登录后同步") }
        // While signed out, the footer offers sign-in to sync and there is no load-from-cloud
        // action.
        text("载入云端").assertDoesNotExist()
        text("K线回放").performClick()
        rule.until { rule.session.webDialogOpen }
        // Replay opens the web dialog and closes the hub.
        text("分析中心").assertDoesNotExist()
        listOf("快照分享", "多窗口").forEach {
            rule.back()
            rule.until { !rule.session.webDialogOpen }
            hub()
            // The later tiles are below the fold, so each is scrolled into view after going back
            // and reopening the hub.
            text(it).performScrollTo().performClick()
            rule.until { rule.session.webDialogOpen }
        }
    }

    @Test
    fun saveShowsSavingThenTheSavedNotice() {
        signIn()
        hub()
        // What the app shows while the page saves: the page's save handler notes it.
        val save = StandInPage.commands.getValue("save")
        var savingShown = false
        // The wrapper notes whether the session reports saving at the moment the page handles the
        // command, then runs the original handler.
        StandInPage.commands["save"] = { command -> savingShown = rule.session.saving; save(this, command) }
        try {
            text("保存布局").performClick()
            rule.until { rule.shown("已保存并同步。") }
        } finally {
            StandInPage.commands["save"] = save
        }
        // Saving was shown during the save and cleared afterwards.
        assertTrue(savingShown && !rule.session.saving)
        assertEquals("synced", rule.session.syncStatus)
    }

    @Test
    fun cloudChartsReplaceUnsavedOnesAfterConfirming() {
        signIn()
        rule.session.send("symbol", "SSE:600519")
        rule.session.send("cloudCheck")
        // Changing the symbol and then asking for a cloud check makes the session report unsaved
        // charts.
        rule.until { rule.session.hasUnsavedCharts }
        hub()
        text(" 有未保存的修改").assertExists()
        text("载入云端").performClick()
        text("取消").performClick()
        // Cancelling sends no discard to the page.
        assertTrue(rule.sent("discard").isEmpty())
        text("载入云端").performClick()
        // The confirm button shares its label with the hub row, so the last match is pressed.
        rule.onAllNodesWithText("载入云端").onLast().performClick()
        rule.until { rule.shown("已换成云端的图表。") }
        // The cloud copy brings back the earlier symbol.
        assertEquals("SSE:000001", rule.session.projection?.symbol)
    }

    @Test
    fun aPickedLayoutShowsActive() {
        hub()
        text("图表布局").performClick()
        rule.onNodeWithContentDescription("2 个图表，布局 2v").performClick()
        rule.until { rule.session.projection?.chartLayout?.layout == "2v" }
        // The page receives the chart count as well as the session recording the layout key.
        assertEquals(2, rule.page.layout.getInt("count"))
        rule.onNodeWithContentDescription("2 个图表，布局 2v").assertIsSelected()
        listOf("4s-l" to 4, "5s-l" to 5).forEach { (key, count) ->
            rule.onNodeWithContentDescription("$count 个图表，布局 $key").performScrollTo().performClick()
            rule.until { rule.page.layout.optInt("count") == count && rule.session.projection?.chartLayout?.layout == key }
            rule.onNodeWithContentDescription("$count 个图表，布局 $key").assertIsSelected()
        }
        // 2-2 is two rows of two.
        assertEquals(setOf(0.0, 0.5), ChartLayoutCatalog.frames("2-2").values.map { it.y }.toSet())
    }

    @Test
    fun chartSyncSwitchTurnsOffAndOn() {
        hub()
        text("图表布局").performClick()
        // Sync switches do not appear while only one chart is shown; they appear once three charts
        // are picked.
        text("同步品种").assertDoesNotExist()
        rule.onNodeWithContentDescription("3 个图表，布局 3h").performClick()
        rule.until { rule.shown("同步品种") }
        // Date-range sync starts off and symbol sync starts on.
        text("同步日期范围").performScrollTo().assertIsOff()
        text("同步品种").performScrollTo().assertIsOn().performClick()
        rule.until { rule.session.projection?.chartLayout?.sync?.get("symbol") == false }
        text("同步品种").assertIsOff().performClick()
        rule.until { rule.session.projection?.chartLayout?.sync?.get("symbol") == true }
    }

    @Test
    fun templateIsSavedListedDeletedAndApplied() {
        hub()
        text("应用模板").performClick()
        rule.until { rule.shown("均线组合") }
        text("将当前图表存为新模板").performClick()
        type("   ")
        // A blank name disables Save.
        text("保存").assertIsNotEnabled()
        type("短线")
        text("按品种").performClick()
        text("按周期 / 自定义周期").performClick()
        // Picking the period option turns the symbol option off.
        text("按品种").assertIsOff()
        text("保存").performClick()
        rule.until { rule.shown("短线") && !rule.shown("模板名称") }
        swipeAndDelete("均线组合")
        rule.until { !rule.shown("均线组合") }
        text("短线").performClick()
        rule.until { !rule.shown("指标模板") }
        val ops = rule.sent("studyTemplates").map { org.json.JSONObject(it.getString("value")) }
        // The commands arrive in this order: opening the sheet lists, then save, swipe-delete and
        // tapping a template to apply it.
        assertEquals(listOf("list", "save", "delete", "apply"), ops.map { it.getString("op") })
        // The save carries the option states: period on, symbol off.
        assertTrue(ops[1].getBoolean("saveInterval") && !ops[1].getBoolean("saveSymbol"))
        // Applying a template closes the hub.
        text("分析中心").assertDoesNotExist()
    }

    @Test
    fun customPeriodIsAddedChosenAndRemoved() {
        fun open(zone: String) {
            text(zone).performClick()
            rule.onNodeWithText("自定义周期", substring = true).performClick()
            // `pass(400)` gives the sheet time to open.
            rule.pass(400)
        }
        rule.ready()
        open("1天")
        type("0")
        // A count of 0 disables Add.
        text("添加").assertIsNotEnabled()
        type("3")
        text("小时").performClick()
        // Three hours is added as 180, i.e. 3 × 60 minutes.
        text("添加 180").performClick()
        rule.until { rule.session.projection?.customResolutions == listOf("180") }
        open("1天")
        text("3小时").performClick()
        rule.until { rule.session.projection?.resolution == "180" }
        open("3小时")
        swipeAndDelete("3小时")
        rule.until { rule.session.projection?.customResolutions.isNullOrEmpty() }
        // Only one add command reached the page.
        assertEquals(listOf("addCustomResolution"), rule.sent("addCustomResolution").map { it.getString("action") })
    }

    @Test
    fun searchByTextOpensTheSymbol() {
        search()
        type("zzz")
        rule.until { rule.shown("没有找到与“zzz”相关的品种") }
        type("茅台")
        rule.until { rule.shown("贵州茅台") }
        text("600519").performClick()
        rule.until { rule.session.projection?.symbol == "SSE:600519" }
        // Picking a result closes the search field.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun categoryAndFilterGroupNarrowTheResults() {
        search()
        text("指数").performClick()
        // The index category shows only indices.
        rule.until { rule.shown("创业板指") && !rule.shown("贵州茅台") }
        rule.onNodeWithContentDescription("交易所：交易所").performClick()
        text("深交所").performClick()
        rule.until { rule.shown("深证成指") && !rule.shown("沪深300") }
        // The filter button's description now names the chosen exchange.
        rule.onNodeWithContentDescription("交易所：深交所").assertExists()
        // The tapped category asks for its config once.
        assertEquals(1, rule.sent("searchConfig").count { it.getString("searchCategory") == "index" })
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        search()
        // The first page holds ten results.
        assertEquals(10, rule.session.searchResults.size)
        // Index 10 is the row after the ten results, where the load-more button sits.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        text("加载更多").performClick()
        rule.until { rule.session.searchResults.size == 20 }
        // The second request starts at offset 10.
        assertEquals(10, rule.sent("search").last().getInt("start"))
    }

    @Test
    fun watchlistSearchAddsAndRemovesAResult() {
        rule.ready()
        rule.onNodeWithContentDescription("收起图表").performClick()
        rule.onNodeWithContentDescription("添加代码").performClick()
        rule.pass()
        type("宁德")
        rule.until { rule.shown("宁德时代") }
        text("300750").performClick()
        // The pick lands in the page's first watchlist.
        rule.until { "SZSE:300750" in rule.page.lists[0].symbols }
        rule.onNodeWithContentDescription("从自选移除 SZSE:300750").performClick()
        rule.until { "SZSE:300750" !in rule.page.lists[0].symbols }
        // Added again, its row on the watchlist shows the name the market service gives it.
        rule.onNodeWithContentDescription("加入自选 SZSE:300750").performClick()
        rule.back()
        // Going back shows the watchlist row named by the market service.
        rule.until { rule.shown("宁德时代") }
    }
}
