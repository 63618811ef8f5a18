/*
 * Draws one row per custom resolution string, with a divider between neighbouring rows and each
 * row wrapped in a swipe-to-delete container. A swipe sends a "customResolution" message carrying
 * the string prefixed with "-". A tap sends a "resolution" message carrying the plain string and
 * then calls close.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rows of the custom resolutions listed in the custom period sheet. Swiping a row removes that
 * resolution; tapping it selects the resolution and closes the sheet.
 */
internal class CustomPeriodSheetList(
    private val customs: List<String>,
    private val session: TradingSession,
    private val c: ShellColors,
    private val close: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        customs.forEachIndexed { index, custom ->
            if (index > 0) Divider()
            // Keying by the resolution string ties the remembered lambdas and swipe state to that
            // resolution, not to its position, so removing one row does not carry its state onto
            // the next.
            key(custom) {
                // For example, a custom value "abc" sends "-abc". The lambda is rebuilt only when
                // session or custom changes.
                val onDeleteRow = remember(session, custom) {
                    { session.send("customResolution", "-$custom") }
                }
                SwipeDeleteRow(true, onDeleteRow) {
                    val label = mobileResolutionLabel(custom)
                    val onPickCustom = remember(session, custom, close) {
                        {
                            // The selection is sent before close runs.
                            session.send("resolution", custom)
                            close()
                        }
                    }
                    Text(
                        label, Modifier.fillMaxWidth().background(c.secondaryBackground).clickable { onPickCustom() }
                            .padding(horizontal = 16.dp, vertical = 14.dp), c.primary, fontSize = 16.sp
                    )
                }
            }
        }
    }
}
