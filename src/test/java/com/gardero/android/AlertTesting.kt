/*
 * What the alert tests share: the app started through MainActivity with the stub server and the
 * stand-in page, waiting for text on screen, the page behind the chart, the alert centre opened
 * from the menu, and a price alert made through the editor.
 */
package com.gardero.android

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.gardero.android.stubs.StandInPage

internal typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Waits for [done], running the main looper (the page, the bridge) in between. */
internal fun ComposeTestRule.waitFor(done: () -> Boolean) = waitUntil(15_000) { waitForIdle(); done() }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForNoText(text: String) = waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Clicks the node showing [text] (its click action, as the launcher's tap), scrolled into view in a list. */
internal fun ComposeTestRule.tap(text: String) =
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

/** Replaces the text of the field labelled [label]. */
internal fun ComposeTestRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)

/** The stand-in page in the activity's WebView. */
internal val AppRule.page: StandInPage
    get() {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return StandInPage.of(find(activity.window.decorView)!!)
    }

/** Waits for the chart, then opens the alert centre from the menu page's tile. */
internal fun AppRule.openAlerts() {
    waitFor { page.documentID != null }
    waitForNoText("正在载入图表…")
    onNodeWithContentDescription("收起图表").performClick()
    tap("菜单")
    tap("警报")
    waitForText("还没有警报")
}

/** Makes a price alert "价格 [op] [value]" with [message] through the editor. */
internal fun AppRule.newAlert(op: String, value: String, message: String = "") {
    tap("新建")
    waitForText("添加条件")
    tap(op)
    type("数值", value)
    if (message.isNotEmpty()) type("消息", message)
    tap("保存")
    waitForText("价格 $op $value")
}
