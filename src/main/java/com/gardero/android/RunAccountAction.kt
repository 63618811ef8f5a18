/*
 * Runs a named account action, given with its JSON values, through runAccountPanelAction with the
 * trailing reload flag fixed to false.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun runAccountAction(
    action: String,
    values: JSONObject,
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    state: MutableState<AccountPanelState?>,
    error: MutableState<String?>,
) {
    // The action and values move after error to match runAccountPanelAction's parameter order.
    runAccountPanelAction(session, busy, notice, state, error, action, values, false)
}
