/*
 * Renders one catalog row through IndicatorRowView, sets its busy flags from the shared busyKey,
 * and wires favorite and choose actions that are remembered across recompositions.
 */
package com.gardero.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class IndicatorRowItem(
    private val row: IndicatorCatalog.Row,
    private val detail: String?,
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val close: () -> Unit,
    private val added: (String) -> Unit,
    private val tab: IndicatorCatalog.Tab,
    private val busyKey: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val catalog: MutableState<IndicatorCatalog?>,
) {
    @Composable
    operator fun invoke() {
        // isUpdating is true only for the row whose key is in busyKey, while isBusy is true
        // whenever any row is busy; with busyKey "a", row "a" gets both flags and row "b" gets
        // only isBusy.
        val isUpdating = busyKey.value == row.key
        val isBusy = busyKey.value != null
        // busyKey, actionError and catalog are not remember keys; the actions keep these
        // MutableState holders and read them when invoked.
        val onFavorite = remember(scope, session, haptics, row) {
            FavoriteAction(row, scope, actionError, session, haptics, catalog)
        }
        val onChoose = remember(scope, session, haptics, close, added, row, tab) {
            ChooseIndicatorAction(row, tab, scope, busyKey, actionError, session, haptics, close, added)
        }
        IndicatorRowView(row, detail, isUpdating = isUpdating, isBusy = isBusy, onFavorite = onFavorite, onChoose = onChoose)
    }
}
