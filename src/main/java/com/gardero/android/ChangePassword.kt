/*
 * Builds a JSON body from the old and new passwords and sends it through runAccountPanelAction as
 * a "change-password" request.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun changePassword(
    oldPassword: String,
    newPassword: String,
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    panelState: MutableState<AccountPanelState?>,
    error: MutableState<String?>,
    page: MutableState<AccountPage?>,
) {
    val body = JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
    val result = runAccountPanelAction(session, busy, notice, panelState, error, "change-password", body, false)
    // The account page is cleared only on success, so after a failure the user stays on the form.
    if (result.ok) page.value = null
}
