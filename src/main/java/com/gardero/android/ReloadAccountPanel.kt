/*
 * Reloads the account panel on the caller's coroutine, passing the same state and error holders
 * through to loadAccountPanel.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits briefly, reloads the session page, waits (up to 30 s) until the reloaded page is ready,
 * then loads the panel state again (the panel's effect does, once the page is ready).
 */
internal suspend fun reloadAccountPanel(
    session: TradingSession,
    state: MutableState<AccountPanelState?>,
    error: MutableState<String?>,
) {
    // The fixed pause is 1,200 ms.
    delay(1_200)
    session.reloadPage()
    // The old document stays ready until the reload starts. Once the new one has come up, the
    // panel's own effect on pageReady loads the state; only a page that stays down is read here.
    val ready = withTimeoutOrNull(30_000) {
        snapshotFlow { session.pageReady }.first { !it }
        snapshotFlow { session.pageReady }.first { it }
    }
    if (ready == null) loadAccountPanel(session, state, error)
}
