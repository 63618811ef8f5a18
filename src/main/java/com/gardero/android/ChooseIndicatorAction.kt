/*
 * A click handler that passes one row and its tab to chooseIndicator, together with busyKey, the
 * close callback and the added callback that takes a String.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class ChooseIndicatorAction(
    private val row: IndicatorCatalog.Row,
    private val tab: IndicatorCatalog.Tab,
    private val scope: CoroutineScope,
    private val busyKey: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val close: () -> Unit,
    private val added: (String) -> Unit,
) : () -> Unit {
    /**
     * Because the arguments are stored in the class, the instance can be remembered and used as a
     * single () -> Unit.
     */
    override fun invoke() = chooseIndicator(scope, busyKey, actionError, session, haptics, close, added, row, tab)
}
