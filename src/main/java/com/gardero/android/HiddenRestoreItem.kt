/*
 * Shows a centered, full-width tappable label with the number of hidden entries for the current
 * tab, and on tap sends a restore update through updateIndicator. It can only be called within a
 * LazyItemScope.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class HiddenRestoreItem(
    private val current: IndicatorCatalog,
    private val tab: IndicatorCatalog.Tab,
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val haptics: HapticFeedback,
    private val c: ShellColors,
    private val actionError: MutableState<String?>,
    private val catalog: MutableState<IndicatorCatalog?>,
) {
    context(_: LazyItemScope) @Composable
    operator fun invoke() {
        // The restore call carries no row or tab, unlike the hide and favorite updates, and the
        // lambda is rebuilt only when scope, session or haptics changes.
        val restoreHidden = remember(scope, session, haptics) {
            { updateIndicator(scope, actionError, session, haptics, catalog, "restore") }
        }
        Text(
            "恢复已移除推荐（${current.hiddenCount(tab.key)}）",
            color = c.accent,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = restoreHidden)
                .padding(16.dp),
        )
    }
}
