/*
 * Draws the account panel header by passing the current panel state to Header.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AccountHeaderContent(current: AccountPanelState) {
    Header(current)
}
