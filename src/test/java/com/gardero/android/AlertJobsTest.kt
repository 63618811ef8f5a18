/*
 * The alert area's jobs through MainActivity with the stand-in page and the stub server: the
 * alert centre from its keys, the editor and its refusals, swipe and bulk actions, search and
 * sort, a fired alert's banner and the log, and push.
 */
package com.gardero.android

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Alerts are made with the shared `newAlert`, `tap` and `type` helpers, then checked on screen and
 * in the "alerts" commands the page received. Each command carries a JSON string in "value", which
 * `sent` parses and filters by op. Row order is compared through the top of each node's bounds.
 * The push test reads the registration id from `JPushInterface` and posted notifications from
 * Robolectric's `NotificationManager` shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AlertJobsTest {
    @get:Rule
    val rule = screenRule()

    /** The "alerts" commands the page received with [op]. */
    private fun sent(op: String) = rule.sent("alerts")
        .map { JSONObject(it.getString("value")) }.filter { it.optString("op") == op }

    /**
     * A smaller value means the row is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun createEditAndSaveAnAlert() {
        rule.openAlerts()
        rule.newAlert("小于", "1", "跌破")
        rule.onNodeWithText("跌破").assertIsDisplayed()
        rule.tap("价格 小于 1")
        rule.waitForText("添加条件")
        rule.tap("添加条件")
        rule.type("名称", "两道线")
        rule.type("消息", "两个条件")
        // The switch starts on where an earlier test left a registration id (PushRegistry outlives a test).
        runCatching { rule.onNodeWithText("应用推送").assertIsOff() }.onFailure { rule.tap("应用推送") }
        // After the check above, the switch is off, and this tap turns push on.
        rule.tap("应用推送")
        rule.tap("保存")
        // A substring match is used because the summary joins both conditions in one line.
        rule.waitForText("，且 价格 穿过", substring = true)
        rule.onNodeWithText("两个条件").assertIsDisplayed()
        // A named alert's row shows its period as the editor does; push is on from the editor's switch.
        rule.onNodeWithText("000001 · 1日").assertIsDisplayed()
        rule.waitForNoText("开启推送")
        // The untouched first condition went back as a reference to the saved one.
        val conditions = sent("save").last().getJSONObject("form").getJSONArray("conditions")
        assertEquals("keep", conditions.getJSONObject(0).getString("kind"))
        assertEquals("price", conditions.getJSONObject(1).getString("kind"))
    }

    @Test
    fun theAnalysisHubOpensTheCentre() {
        rule.ready()
        rule.onNodeWithContentDescription("分析中心").performClick()
        rule.tap("警报")
        rule.waitForText("还没有警报")
    }

    @Test
    fun aStudyAlertRequestOpensTheEditorOnThatStudy() {
        rule.openAlerts()
        rule.onNodeWithContentDescription("关闭").performClick()
        // The centre is closed first; then the page asks to alert on the MACD study, and the
        // editor opens on that study's default condition.
        rule.page.post("alertStudy", JSONObject().put("studyID", "macd"))
        rule.waitForText("MACD · MACD 穿过 0.00")
        rule.tap("金叉")
        rule.waitForText("MACD · 金叉")
        rule.tap("保存")
        rule.waitForText("MACD · 金叉")
        // Exactly one save is sent, and its trigger is the bar-close option.
        assertEquals("once_per_bar_close", sent("save").single().getJSONObject("form").getString("trigger"))
    }

    @Test
    fun disableEnableAndDeleteTwoSelected() {
        rule.openAlerts()
        rule.newAlert("小于", "1")
        // Swiping left shows the row's actions.
        rule.onNodeWithText("价格 小于 1").performTouchInput { swipeLeft() }
        rule.tap("停用")
        rule.waitForText("已停用")
        rule.tap("排序：创建日期 ↓")
        rule.tap("隐藏已停用")
        // Hiding disabled alerts leaves an empty list, with its no-match message.
        rule.waitForText("没有符合条件的警报")
        rule.tap("排序：创建日期 ↓")
        // The menu item now has a check mark; tapping it clears the filter again.
        rule.tap("✓ 隐藏已停用")
        rule.onNodeWithText("价格 小于 1").performTouchInput { swipeLeft() }
        rule.tap("启用")
        rule.waitForNoText("已停用")
        rule.newAlert("小于", "2")
        rule.tap("编辑")
        rule.tap("价格 小于 1")
        rule.tap("价格 小于 2")
        // Both rows are selected in edit mode, so the delete button shows a count of 2.
        rule.tap("删除（2）")
        rule.waitForText("还没有警报")
        // One delete command carries both ids. A set is compared, so their order does not matter.
        assertEquals(setOf("a1", "a2"), sent("delete").single().getJSONArray("ids").let { a -> (0 until a.length()).map(a::getString).toSet() })
    }

    @Test
    fun searchAndSortTheList() {
        rule.openAlerts()
        rule.newAlert("小于", "1", "alpha")
        rule.newAlert("小于", "2", "beta")
        // The default sort is newest first, so the second alert is above the first.
        assertTrue(top("beta") < top("alpha"))
        rule.tap("排序：创建日期 ↓")
        rule.tap("消息")
        rule.tap("排序：消息 ↓")
        rule.tap("✓ 消息")
        // Picking the active key again flips the direction to ascending.
        rule.waitForText("排序：消息 ↑")
        assertTrue(top("alpha") < top("beta"))
        // Upper-case "BET" still finds the "beta" row.
        rule.type("搜索警报", "BET")
        rule.waitForNoText("alpha")
        rule.onNodeWithText("beta").assertIsDisplayed()
    }

    @Test
    fun firedAlertBannerOpensTheLogAndTheLogIsSearched() {
        rule.openAlerts()
        rule.newAlert("大于", "1", "涨上来了")
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.onNodeWithText("图表").performClick()
        // A greater-than-1 alert fires on the chart, and its message shows as a banner.
        rule.waitForText("涨上来了")
        // The banner leaves the collapse button in reach.
        rule.onNodeWithContentDescription("收起图表").performClick()
        rule.onNodeWithText("图表").performClick()
        rule.tap("涨上来了")
        rule.waitForText("搜索记录")
        // The log row shows the symbol and the period.
        rule.onNodeWithText("000001 · 1日", substring = true).assertIsDisplayed()
        rule.type("搜索记录", "没有这种")
        rule.waitForText("没有符合条件的记录")
        rule.type("搜索记录", "涨上")
        rule.waitForText("涨上来了")
    }

    @Test
    fun pushRegistersAndAnOpenedPushShowsTheLog() {
        rule.openAlerts()
        rule.tap("开启推送")
        rule.until { rule.page.pushToken != null }
        val id = JPushInterface.getRegistrationID(rule.activity)
        // The token the page got is JSON whose "token" equals JPush's registration id.
        assertEquals(id, JSONObject(rule.page.pushToken!!).getString("token"))
        rule.newAlert("大于", "1", "推送来了")
        val notifications = shadowOf(rule.activity.applicationContext.getSystemService(NotificationManager::class.java))
        rule.until { notifications.allNotifications.isNotEmpty() }
        // Sending the notification's intent opens the alert log.
        notifications.allNotifications.single().contentIntent.send()
        rule.waitForText("搜索记录")
        rule.waitForText("推送来了")
    }

    @Test
    fun editorRefusesAnEmptyValueAndASixthCondition() {
        rule.openAlerts()
        rule.tap("新建")
        rule.waitForText("添加条件")
        rule.type("数值", "")
        rule.tap("保存")
        // An empty value is refused, and the error names condition 1.
        rule.waitForText("请填写条件 1 的数值")
        // The editor starts with one condition, so four taps reach five and the fifth tap is
        // refused.
        repeat(5) { rule.tap("添加条件") }
        rule.waitForText("最多只能设置 5 个条件")
        rule.onNodeWithText("条件 5").assertExists()
        assertTrue(rule.onAllNodesWithText("条件 6").fetchSemanticsNodes().isEmpty())
        // No refusal sent a save command.
        assertTrue(sent("save").isEmpty())
    }
}
