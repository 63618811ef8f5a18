/*
 * What the alert tests add to MainScreenTesting: waiting for text, tapping and typing as the
 * launcher does, the alert centre opened from the menu, and a price alert made through the editor.
 */
package com.gardero.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement

internal fun ScreenRule.waitForText(text: String, substring: Boolean = false) = until { shown(text, substring) }

internal fun ScreenRule.waitForNoText(text: String) = until { !shown(text, substring = false) }

/** Clicks the node showing [text] (its click action, as the launcher's tap), scrolled into view in a list. */
internal fun ScreenRule.tap(text: String) =
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

/** Replaces the text of the field labelled [label]. */
internal fun ScreenRule.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)

/** Waits for the chart, then opens the alert centre from the menu page's tile. */
internal fun ScreenRule.openAlerts() {
    ready()
    onNodeWithContentDescription("收起图表").performClick()
    tap("菜单")
    tap("警报")
    waitForText("还没有警报")
}

/** Makes a price alert "价格 [op] [value]" with [message] through the editor. */
internal fun ScreenRule.newAlert(op: String, value: String, message: String = "") {
    tap("新建")
    waitForText("添加条件")
    tap(op)
    type("数值", value)
    if (message.isNotEmpty()) type("消息", message)
    tap("保存")
    waitForText("价格 $op $value")
}
