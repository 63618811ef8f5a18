/*
 * Renders the (tab, row) pair at an index as an IndicatorRowView labelled with the tab's label.
 * Busy flags come from the shared busyKey. The primary and add callbacks are remembered action
 * objects that share the actionError and catalog holders, and the add action also receives
 * busyKey, close and added.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class IndicatorPickerPairItem(
    private val items: List<Pair<IndicatorCatalog.Tab, IndicatorCatalog.Row>>,
    private val coroutineScope: CoroutineScope,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val close: () -> Unit,
    private val added: (String) -> Unit,
    private val busyKey: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val catalog: MutableState<IndicatorCatalog?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (tab, row) = items[index]
        IndicatorRowView(
            row = row,
            detail = tab.label,
            isUpdating = busyKey.value == row.key,
            isBusy = busyKey.value != null,
            onFavorite = remember(coroutineScope, session, haptics, row) {
                IndicatorPickerFavoriteAction(
                    row = row,
                    scope = coroutineScope,
                    actionError = actionError,
                    session = session,
                    haptics = haptics,
                    catalog = catalog,
                )
            },
            onChoose = remember(coroutineScope, session, haptics, close, added, row, tab) {
                IndicatorPickerChooseAction(
                    row = row,
                    resultTab = tab,
                    scope = coroutineScope,
                    busyKey = busyKey,
                    actionError = actionError,
                    session = session,
                    haptics = haptics,
                    close = close,
                    added = added,
                )
            },
        )
    }
}
