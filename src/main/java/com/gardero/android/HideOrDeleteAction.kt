/*
 * A click handler for a row's remove action that branches on tab.canDelete: on deletable tabs it
 * stores the row in deleting, and on other tabs it sends a hide update at once.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class HideOrDeleteAction(
    private val tab: IndicatorCatalog.Tab,
    private val row: IndicatorCatalog.Row,
    private val deleting: MutableState<IndicatorCatalog.Row?>,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String?>,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val catalog: MutableState<IndicatorCatalog?>,
) : () -> Unit {
    override fun invoke() {
        // Deletable tabs mark the row for deletion; other tabs hide it.
        if (tab.canDelete) {
            // No request is sent here; the row only waits in deleting for code that watches that
            // state.
            deleting.value = row
        } else {
            updateIndicator(scope, actionError, session, haptics, catalog, "hide", indicatorRow = row, tab = tab)
        }
    }
}
