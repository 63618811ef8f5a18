/*
 * Reloads the account panel on the caller's coroutine, passing the same state and error holders
 * through to loadAccountPanel.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Waits briefly, reloads the session page, then loads the panel state again. */
internal suspend fun reloadAccountPanel(
    session: TradingSession,
    state: MutableState<AccountPanelState>,
    error: MutableState<String?>,
) {
    // The fixed pause is 1,200 ms.
    delay(1_200)
    session.reloadPage()
    loadAccountPanel(session, state, error)
}
