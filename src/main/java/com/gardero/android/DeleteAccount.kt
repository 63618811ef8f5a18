/*
 * Sends the account password through runAccountPanelAction as a "delete-account" request, then may
 * close the panel.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteAccount(
    password: String,
    close: () -> Unit,
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    panelState: MutableState<AccountPanelState?>,
    error: MutableState<String?>,
) {
    val body = JSONObject().put("password", password)
    val result = runAccountPanelAction(session, busy, notice, panelState, error, "delete-account", body, false)
    // Close runs if the request succeeded or if documentChanged is set, so either flag dismisses
    // the panel.
    if (result.ok || result.documentChanged) close()
}
