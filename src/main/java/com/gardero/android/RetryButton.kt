/*
 * Retry control for the account panel: a click clears the shown error and starts a fresh load in
 * the given scope.
 */
package com.gardero.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RetryButton(
    scope: CoroutineScope,
    session: TradingSession,
    error: MutableState<String?>,
    state: MutableState<AccountPanelState?>,
) {
    // Clears the error and loads the panel state again.
    val retry =
        remember<() -> Unit>(scope, session) {
            {
                // The error is cleared before the launch, so any failure from the new load can set
                // it again.
                error.value = null
                scope.launch { loadAccountPanel(session, state, error) }
            }
        }
    SmallButton(label = "重试", onClick = retry)
}
