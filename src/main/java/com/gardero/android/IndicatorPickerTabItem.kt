/*
 * Renders the row at an index of items as a swipeable list entry. HideOrDeleteAction commits the
 * swipe, and IndicatorRowItem draws the body. Both receive the same shared holders for busy key,
 * action error and catalog, so a change made through one reaches every entry built from this
 * object.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class IndicatorPickerTabItem(
    private val items: List<IndicatorCatalog.Row>,
    private val tab: IndicatorCatalog.Tab,
    private val coroutineScope: CoroutineScope,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val deleting: MutableState<IndicatorCatalog.Row?>,
    private val actionError: MutableState<String?>,
    private val catalog: MutableState<IndicatorCatalog?>,
    private val close: () -> Unit,
    private val added: (String) -> Unit,
    private val busyKey: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val row = items[index]
        // Subtitle is null when author is null; otherwise author and likes are joined with " · "
        // after empty parts are dropped, e.g. author "A" with likes "12" gives "A · 12", and with
        // likes null gives "A".
        val subtitle = row.author?.let { author ->
            listOf(author, row.likes.orEmpty())
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
        }
        // A swipe action is offered when the tab allows deletion or hiding; when both are set,
        // deletion decides the label and colour.
        val trailing = tab.canDelete || tab.canHide
        val actionLabel = if (tab.canDelete) "删除" else "移除"
        val actionColor = if (tab.canDelete) Red else Color(0xFFFF9500)
        // Rebuilt only when one of these keys changes; the state holders are not keys, so they
        // must stay the same instances across recompositions.
        val commitAction = remember(tab, row, coroutineScope, session, haptics) {
            HideOrDeleteAction(
                row = row,
                tab = tab,
                deleting = deleting,
                scope = coroutineScope,
                actionError = actionError,
                session = session,
                haptics = haptics,
                catalog = catalog,
            )
        }
        SwipeRow(
            trailing = trailing,
            actionLabel = actionLabel,
            actionColor = actionColor,
            commitAction = commitAction,
        ) {
            IndicatorRowItem(
                row = row,
                detail = subtitle,
                scope = coroutineScope,
                session = session,
                haptics = haptics,
                close = close,
                added = added,
                tab = tab,
                busyKey = busyKey,
                actionError = actionError,
                catalog = catalog,
            )()
        }
    }
}
