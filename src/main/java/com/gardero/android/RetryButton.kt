/*
 * Retry control for the account panel: a click clears the shown error and starts a fresh load in
 * the given scope.
 * IndicatorPickerRetryButton below is the indicator picker's catalogue retry.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/*
 * Draws a tappable retry label that runs loadIndicators again with the shared loading, loadError
 * and catalog states, so a failed catalog load can be retried from the same screen.
 */
internal class IndicatorPickerRetryButton(
    private val c: ShellColors,
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val catalog: MutableState<IndicatorCatalog?>,
) {
    @Composable
    operator fun invoke() {
        // The retry lambda is remembered and rebuilt only when scope or session changes, while the
        // three MutableState holders are captured as holders, so each tap reads and writes their
        // current values.
        val retry = remember(scope, session) { { loadIndicators(scope, loading, loadError, session, catalog) } }
        Text(
            "重试",
            color = c.primary,
            fontSize = 15.sp,
            modifier = Modifier
                .padding(top = 14.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(c.secondaryBackground)
                .clickable(onClick = retry)
                .padding(horizontal = 18.dp, vertical = 8.dp),
        )
    }
}
