/*
 * The drawing-tools panel's jobs, one test each, through MainActivity with the stand-in chart page:
 * tabs, search, picking a tool, favourites, the favourites bar, the tools page's toggles and the
 * hide and remove modes, and a failed first load that is retried.
 */
package com.gardero.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.gardero.android.stubs.DrawingModel
import com.gardero.android.stubs.IndicatorModel
import com.gardero.android.stubs.PageCommand
import com.gardero.android.stubs.StandInPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The start command's phone-sized screen (Launcher); at the default 320dp a tile's options button takes taps at its centre.
@Config(qualifiers = PHONE)
@RunWith(RobolectricTestRunner::class)
class DrawingPanelTest {
    /**
     * Each test reaches the app through this rule. ready waits for the chart page, sent lists the
     * commands of one action sent to the page, until polls a condition, and page.model holds the
     * page's state for each feature.
     */
    @get:Rule
    val rule = screenRule()

    /**
     * A getter, so each access reads the page's drawing model again instead of keeping one from an
     * earlier point in the test.
     */
    private val model get() = rule.page.model("drawing") { DrawingModel() }
    private fun text(text: String) = rule.onNodeWithText(text)
    private fun tile(label: String) = rule.onNodeWithContentDescription(label)

    /** Opens the panel from the chart's drawing button and waits for the page's drawing state. */
    private fun open() {
        rule.ready()
        // Counting the earlier drawingTools commands lets the wait pick out this opening's
        // request. That is what allows open to be called again within the same test.
        val asked = rule.sent("drawingTools").size
        tile("画线工具").performClick()
        rule.until { rule.sent("drawingTools").size > asked }
        rule.pass()
    }

    /** Picks [mode] in the options menu of the tile now labelled [label], then taps the tile. */
    private fun mode(label: String, mode: String) {
        // Picking a mode relabels the tile. The tap after the menu closes therefore finds the tile
        // by the new mode's label.
        tile("${label}选项").performClick()
        text(mode).performClick()
        rule.pass()
        tile(mode).performClick()
    }

    @Test
    fun opensSwitchesTabsAndKeepsTheTab() {
        open()
        text("绘图").assertExists()
        text("趋势线").assertExists()
        text("形态").performClick()
        text("头肩形").assertExists()
        rule.back()
        text("绘图").assertDoesNotExist()
        open()
        // The pattern tab's tool shows again after reopening, so the panel keeps the last tab
        // across a close.
        text("头肩形").assertExists()
    }

    @Test
    fun searchFindsToolsAcrossTabs() {
        open()
        // A search looks through every tab. Both matching tools appear, while the tab headers and
        // the tools that do not match are gone.
        rule.onNode(hasSetTextAction()).performTextInput("斐波那契")
        rule.pass()
        text("斐波那契回撤").assertExists()
        text("斐波那契楔形").assertExists()
        text("形态").assertDoesNotExist()
        text("趋势线").assertDoesNotExist()
    }

    @Test
    fun pickingAToolSendsItClosesAndListsItAsRecent() {
        open()
        text("平行通道").performScrollTo().performClick()
        rule.until { model.drawingCount == 1 }
        // The drawingTool command carries the tool's ID, not its label, and the panel closes after
        // the pick.
        assertEquals("parallel_channel", rule.sent("drawingTool").last().optString("value"))
        text("绘图").assertDoesNotExist()
        open()
        text("收藏").performClick()
        // After a pick, the favourites tab lists the tool under recently used, so it can be picked
        // from there. Doing so makes a second drawing.
        text("最近使用").assertExists()
        text("平行通道").performScrollTo().performClick()
        rule.until { model.drawingCount == 2 }
    }

    @Test
    fun longPressAddsAndRemovesAFavourite() {
        open()
        text("射线").performTouchInput { longClick() }
        text("添加到收藏").performClick()
        // The page stores favourites by tool name, such as LineToolRay, not by the label shown on
        // screen.
        rule.until { "LineToolRay" in model.favorites }
        text("收藏").performClick()
        text("射线").performTouchInput { longClick() }
        text("从收藏移除").performClick()
        rule.until { "LineToolRay" !in model.favorites }
        rule.pass()
        text("射线").assertDoesNotExist()
        text("趋势线").assertExists()
    }

    @Test
    fun favouritesBarSwitchFollowsThePage() {
        open()
        text("收藏").performClick()
        // The favourites tab has a single toggleable node, the favourites-bar switch. Its state
        // follows the page model, so pass runs before the switch is checked as on.
        rule.onNode(isToggleable()).assertIsOff().performClick()
        rule.until { model.favoritesBar }
        rule.pass()
        rule.onNode(isToggleable()).assertIsOn().performClick()
        rule.until { !model.favoritesBar }
    }

    @Test
    fun toolsPageTogglesDrawingModeLockMagnetAndZoom() {
        open()
        text("工具").performClick()
        tile("继续绘图").performClick()
        rule.until { model.stayInDrawingMode }
        rule.pass()
        tile("继续绘图").assertIsSelected()
        tile("锁定所有绘图").performClick()
        rule.until { model.lockAll }
        tile("弱磁铁").performClick()
        rule.until { model.magnet }
        mode("弱磁铁", "强磁铁")
        // Switching the magnet to strong also turns it off, so one more tap on the relabelled tile
        // turns it back on.
        rule.until { model.magnetMode == "strong" && !model.magnet }
        tile("强磁铁").performClick()
        rule.until { model.magnet }
        rule.pass()
        tile("强磁铁").assertIsSelected()
        // Zoom out is disabled at zero steps. After one zoom in and a reopen, it is enabled and
        // takes the count back to zero.
        tile("缩小").performScrollTo().assertIsNotEnabled()
        tile("放大").performScrollTo().performClick()
        rule.until { model.zoomSteps == 1 }
        open()
        tile("缩小").performScrollTo().performClick()
        rule.until { model.zoomSteps == 0 }
    }

    @Test
    fun hideAndRemoveByEachMode() {
        rule.ready()
        val indicators = rule.page.model("indicators") { IndicatorModel() }
        // The model is seeded before open, so the panel's first state read already includes two
        // drawings and RSI.
        indicators.onChart += "RSI"
        model.drawingCount = 2
        open()
        text("工具").performClick()
        tile("隐藏绘图").performClick()
        rule.until { model.drawingsHidden }
        mode("隐藏绘图", "隐藏指标")
        rule.until { model.indicatorsHidden }
        // Both kinds are hidden at this point, and picking hide all shows both of them again.
        mode("隐藏指标", "隐藏所有")
        rule.until { !model.drawingsHidden && !model.indicatorsHidden }
        mode("移除所有对象", "移除绘图")
        rule.until { model.drawingCount == 0 }
        // Removing drawings leaves the indicators, which the check on RSI confirms. The model is
        // then seeded again so that remove all can be seen clearing both kinds.
        assertEquals(listOf("RSI"), indicators.onChart)
        mode("移除绘图", "移除指标")
        rule.until { indicators.onChart.isEmpty() }
        model.drawingCount = 1
        indicators.onChart += "MACD"
        mode("移除指标", "移除所有对象")
        rule.until { model.drawingCount == 0 && indicators.onChart.isEmpty() }
    }

    @Test
    fun aFailedFirstLoadSaysSoAndRetries() {
        // The normal drawingTools handler is saved, then replaced by one that posts an error
        // carrying the request's ID, so the panel sees that request fail. The handler map is
        // shared through StandInPage itself, so finally puts the original back even when an
        // assertion fails.
        val answer = StandInPage.commands.getValue("drawingTools")
        val refuse: PageCommand = { command ->
            post("error", JSONObject().put("action", "drawingTools").put("requestID", command.optString("requestID")))
        }
        StandInPage.commands["drawingTools"] = refuse
        try {
            open()
            text("绘图工具状态读取失败").assertExists()
            text("工具").performClick()
            // With no drawing state loaded, the tools page's toggles are disabled.
            tile("继续绘图").assertIsNotEnabled()
        } finally {
            StandInPage.commands["drawingTools"] = answer
        }
        text("重试").performClick()
        rule.until { !rule.shown("绘图工具状态读取失败", substring = false) }
        tile("继续绘图").performClick()
        rule.until { model.stayInDrawingMode }
        // The failed first load and the retry account for two state requests, and at least one
        // more is sent after the retry.
        assertTrue(rule.sent("drawingTools").size >= 3)
    }
}
