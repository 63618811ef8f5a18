/*
 * The indicator picker's jobs, one test each, through MainActivity with the stand-in chart page:
 * browsing a tab, favourites, adding an indicator (with the main screen's toast), hiding and
 * restoring, deleting after a confirmation, and searching, with and without matches.
 */
package com.gardero.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.gardero.android.stubs.IndicatorModel
import com.gardero.android.stubs.PageCommand
import com.gardero.android.stubs.StandInPage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The start command's phone-sized screen (Launcher); at the default 320 x 470dp the menu's tiles sit under the mini chart bar.
@Config(qualifiers = PHONE)
@RunWith(RobolectricTestRunner::class)
class IndicatorPickerTest {
    @get:Rule
    val rule = screenRule()

    /**
     * A getter, so each assertion reads the page's current indicator model.
     */
    private val model get() = rule.page.model("indicators") { IndicatorModel() }
    private fun text(text: String) = rule.onNodeWithText(text)

    /** Opens the picker from the menu page's tile and waits for the catalogue; then opens [tab]. */
    private fun open(tab: String? = null) {
        rule.ready()
        // The chart is collapsed before the menu tab is tapped. The picker's content counts only
        // after its indicatorPicker command was sent and pending work has run.
        rule.onNodeWithContentDescription("收起图表").performClick()
        text("菜单").performClick()
        text("指标").performClick()
        rule.until { rule.sent("indicatorPicker").isNotEmpty() }
        rule.pass()
        tab?.let { text(it).performClick() }
    }

    /** Swipes [row] open and taps its [action] (every row has its buttons behind it). */
    private fun swipe(row: String, action: String) {
        text(row).performTouchInput { swipeLeft() }
        rule.pass()
        // Swiping reveals the row's buttons, but other rows have buttons with the same text. The
        // filter keeps the buttons whose bounds span this row's vertical centre, and onFirst takes
        // the first of them.
        val y = text(row).fetchSemanticsNode().boundsInRoot.center.y
        rule.onAllNodesWithText(action).filter(SemanticsMatcher("beside $row") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .onFirst().performClick()
    }

    @Test
    fun opensWithGroupsAndBrowsesATab() {
        open()
        text("精选").assertExists()
        text("邀请制").assertExists()
        // Opening a group lists its rows with their author and count line, and the back link
        // returns to the group list.
        text("编辑精选").performClick()
        text("RSI 相对强弱指数").assertExists()
        text("编辑部 · 1.2万").assertExists()
        text("‹ 全部分类").performClick()
        text("热门").performClick()
        text("布林带").assertExists()
    }

    @Test
    fun favouritingARowListsItUnderFavourites() {
        open("编辑精选")
        // Only one row on this tab offers add to favourites. The model records the favourite under
        // the key macd, not the row's label.
        rule.onNodeWithContentDescription("加入收藏").performClick()
        rule.until { "macd" in model.favorites }
        text("‹ 全部分类").performClick()
        text("收藏").performClick()
        text("MACD 指数平滑异同移动平均线").assertExists()
    }

    @Test
    fun addingAnIndicatorClosesAndShowsTheToast() {
        open("热门")
        rule.onNodeWithContentDescription("添加布林带").performClick()
        // Adding one indicator puts exactly that label on the chart. The picker then closes, which
        // is why the tab text is gone while the toast names the indicator.
        rule.until { model.onChart == listOf("布林带") }
        rule.pass()
        rule.onNodeWithText("已添加 布林带", substring = true).assertExists()
        text("热门").assertDoesNotExist()
    }

    @Test
    fun hidingARowAndRestoringIt() {
        open("编辑精选")
        swipe("MACD 指数平滑异同移动平均线", "移除")
        // Hidden rows are kept per group, here editor. The restore link shows the count, one here,
        // and tapping it clears the hidden map.
        rule.until { model.hidden["editor"] == setOf("macd") }
        rule.pass()
        text("MACD 指数平滑异同移动平均线").assertDoesNotExist()
        text("恢复已移除推荐（1）").performClick()
        rule.until { model.hidden.isEmpty() }
        rule.pass()
        text("MACD 指数平滑异同移动平均线").assertExists()
    }

    @Test
    fun deletingARowAsksFirst() {
        open("我的脚本")
        swipe("我的均线", "删除")
        text("确定删除“我的均线”吗？").assertExists()
        text("取消").performClick()
        rule.pass()
        // Cancelling leaves both of the user's scripts. The confirm button is matched inside the
        // dialog because the row's own button has the same text.
        assertEquals(2, model.rows.getValue("mine").size)
        swipe("我的均线", "删除")
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.until { model.rows.getValue("mine").none { it.name == "我的均线" } }
        rule.pass()
        text("我的均线").assertDoesNotExist()
        text("我的通道").assertExists()
    }

    @Test
    fun searchFindsRowsAcrossTabsOrSaysNothingMatched() {
        open()
        // Replacement rather than input, so the second query overwrites the first instead of being
        // appended to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("布林")
        rule.pass()
        text("布林带").assertExists()
        // A match found on a tab is shown with the hot tab's label, which stays visible during the
        // search.
        text("热门").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("不存在的指标")
        rule.pass()
        text("“不存在的指标”无结果").assertExists()
    }

    @Test
    fun aFailedCatalogueSaysSoAndRetries() {
        val answer = StandInPage.commands.getValue("indicatorPicker")
        // This swaps the handler the same way as the drawing panel test. The generic failure text
        // shows, and the retry sends a second command that loads the groups.
        val refuse: PageCommand = { command ->
            post("error", JSONObject().put("action", "indicatorPicker").put("requestID", command.optString("requestID")))
        }
        StandInPage.commands["indicatorPicker"] = refuse
        try {
            open()
            text("操作暂未完成，请稍后重试。").assertExists()
        } finally {
            StandInPage.commands["indicatorPicker"] = answer
        }
        text("重试").performClick()
        rule.until { rule.sent("indicatorPicker").size == 2 }
        rule.pass()
        text("编辑精选").assertExists()
    }
}
