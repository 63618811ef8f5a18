/*
 * Builds a JSON body from the old and new passwords and sends it through runAccountPanelAction as
 * a "change-password" request.
 */
package com.gardero.android

import org.json.JSONObject

internal suspend fun changePassword(
    oldPassword: String,
    newPassword: String,
    session: TradingSession,
    busy: androidx.compose.runtime.MutableState<String?>,
    notice: androidx.compose.runtime.MutableState<String?>,
    panelState: androidx.compose.runtime.MutableState<AccountPanelState?>,
    error: androidx.compose.runtime.MutableState<String?>,
    page: androidx.compose.runtime.MutableState<AccountPage?>,
) {
    val body = JSONObject().put("old_password", oldPassword).put("new_password", newPassword)
    val result = runAccountPanelAction(session, busy, notice, panelState, error, "change-password", body, false)
    // The account page is cleared only on success, so after a failure the user stays on the form.
    if (result.ok) page.value = null
}
