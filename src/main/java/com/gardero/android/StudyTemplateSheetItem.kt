/*
 * Draws one template name as a full-width clickable row. Tapping it launches an "apply" run of
 * studyTemplateSheetRun in the given scope, and calls applied only when that run returns true. The
 * shared state holders are passed straight through. While busy is true, the row is disabled, which
 * blocks repeat taps.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StudyTemplateSheetItem(
    c: ShellColors, scope: CoroutineScope, session: TradingSession, name: String,
    applied: () -> Unit, busy: MutableState<Boolean>, message: MutableState<String>,
    saveSymbol: MutableState<Boolean>, saveInterval: MutableState<Boolean>,
    loading: MutableState<Boolean>, names: MutableState<List<String>>,
    saving: MutableState<Boolean>, newName: MutableState<String>,
) {
    // Applies the template and notifies the caller only when the run succeeded.
    val apply: () -> Unit = remember(scope, session, name, applied) {
        {
            // The work runs as a coroutine in the caller's scope because studyTemplateSheetRun is
            // suspending and onClick is not.
            scope.launch {
                if (studyTemplateSheetRun(
                        session, busy, message, saveSymbol, saveInterval,
                        loading, names, saving, newName, "apply", name,
                    )
                ) applied()
            }
        }
    }
    // Padding comes after clickable, so the inset area is still part of the tap target, and the
    // background fills the row behind it.
    Text(
        text = name, fontSize = 16.sp, color = c.primary,
        modifier = Modifier
            .fillMaxWidth()
            .background(c.secondaryBackground)
            .clickable(
                enabled = !busy.value,
                onClick = apply,
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
    )
}
