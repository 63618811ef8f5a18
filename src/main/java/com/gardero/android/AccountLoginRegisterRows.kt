/*
 * Shows a primary login row and a register row, split by a divider; each switches the panel
 * through switchTo.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AccountLoginRegisterRows(
    close: () -> Unit,
    openScreen: (AccountScreen) -> Unit,
) {
    CenterRow("登录", bold = true) { switchTo(close, openScreen, AccountScreen.LOGIN) }
    Divider()
    CenterRow("注册账号") { switchTo(close, openScreen, AccountScreen.REGISTER) }
}
