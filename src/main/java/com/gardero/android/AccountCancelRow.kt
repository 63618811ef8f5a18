/*
 * Adds a single link row; tapping it switches the panel to the login screen through switchTo.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AccountCancelRow(
    close: () -> Unit,
    openScreen: (AccountScreen) -> Unit,
) {
    LinkRow("撤销账号注销", "") { switchTo(close, openScreen, AccountScreen.LOGIN) }
}
