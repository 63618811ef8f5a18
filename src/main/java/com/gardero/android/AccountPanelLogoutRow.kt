/*
 * Adds the logout link row; a click sets confirmingLogout to true instead of logging out, so the
 * actual logout waits on whatever handles that confirmation.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 账号面板的「退出登录」入口；点击后请求确认退出。 */
internal class AccountPanelLogoutRow(
    private val confirmingLogout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(formSection: ColumnScope) {
        LinkRow("退出登录", "", false, color = Red, onClick = remember { { confirmingLogout.value = true } })
    }
}
