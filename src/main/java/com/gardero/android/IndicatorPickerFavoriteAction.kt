/*
 * Wraps the favorite action for one catalog row as a plain () -> Unit, so a click handler can call
 * it. Each call forwards the captured scope, state holders, session, haptics and row to
 * indicatorPickerUpdate with the "favorite" action.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class IndicatorPickerFavoriteAction(
    private val row: IndicatorCatalog.Row,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String?>,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val catalog: MutableState<IndicatorCatalog?>,
) : () -> Unit {
    override fun invoke() {
        updateIndicator(scope, actionError, session, haptics, catalog, "favorite", row)
    }
}
