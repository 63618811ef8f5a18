/*
 * A click handler that sends a favorite update for one row through updateIndicator, using the
 * scope, session, haptics and error and catalog states it is given.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class FavoriteAction(
    private val row: IndicatorCatalog.Row,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String?>,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val catalog: MutableState<IndicatorCatalog?>,
) : () -> Unit {
    override fun invoke() {
        // No tab argument is passed here, unlike the hide update.
        updateIndicator(scope, actionError, session, haptics, catalog, "favorite", indicatorRow = row)
    }
}
