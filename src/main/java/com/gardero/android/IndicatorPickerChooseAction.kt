/*
 * Packages choosing one catalog row as a () -> Unit click handler that forwards every captured
 * value, including resultTab, to indicatorPickerChoose.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

internal class IndicatorPickerChooseAction(
    private val row: IndicatorCatalog.Row,
    private val resultTab: IndicatorCatalog.Tab,
    private val scope: CoroutineScope,
    private val busyKey: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val close: () -> Unit,
    private val added: (String) -> Unit,
) : () -> Unit {
    /**
     * Keeps no state of its own. busyKey and actionError are the caller's MutableState holders, so
     * any change made through them is seen wherever they are read.
     */
    override fun invoke() {
        chooseIndicator(scope, busyKey, actionError, session, haptics, close, added, row, resultTab)
    }
}
