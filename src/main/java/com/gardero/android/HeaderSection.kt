/*
 * Column section that hands the current panel state to Header for display.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.HeaderSection(
    current: AccountPanelState,
) {
    Header(current)
}
