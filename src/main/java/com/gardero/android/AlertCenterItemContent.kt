/*
 * Renders the alert at a given index as a swipeable row with its content and a separator. The two
 * swipe actions go to alertItemToggleAction and alertItemDeleteAction, which get the shared busy, state,
 * notice, editing and selection holders. The row body is drawn by AlertRowContent.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list and every shared state holder, so that Content needs only an index.
 */
internal class AlertCenterItemContent(
    private val items: List<AlertItem>,
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val colors: ShellColors,
    private val editing: MutableState<Boolean>,
    private val busy: MutableState<String?>,
    private val state: MutableState<AlertState?>,
    private val notice: MutableState<ShellNotice?>,
    private val selection: MutableState<Set<String>>,
    private val editor: MutableState<String>
) {
    @Composable
    fun Content(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // The second argument is true only outside editing mode. The two action lambdas are
        // remembered on scope, session, haptics and item, so they are rebuilt when any of these
        // changes.
        AlertSwipeRow(
            item,
            !editing.value,
            remember(scope, session, haptics, item) {
                { alertItemToggleAction(item, scope, session, haptics, busy, state, notice, editing, selection) }
            },
            remember(scope, session, haptics, item) {
                { alertItemDeleteAction(item, scope, session, haptics, busy, state, notice, editing, selection) }
            }
        ) {
            AlertRowContent(colors, item, editing, selection, editor)
        }
        // Indented separator below each row
        Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
    }
}
