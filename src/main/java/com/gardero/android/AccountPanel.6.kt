/*
 * Renders a scrollable account-deletion screen with three sections: the consequences, a
 * current-password field, and a destructive action that opens a confirmation dialog. Remembered
 * local state holds the typed password and whether the dialog is open. The caller supplies busy
 * and receives the password only after the user confirms in the dialog.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Red = Color(0xFFFF3B30)

@Composable
private fun DeleteAccount(busy: String?, onConfirm: (String) -> Unit) {
    val colors = LocalShellColors.current
    var password by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        FormSection(null) {
            listOf("账号立即停用，所有设备退出登录。", "7 天内可用原手机号和密码在登录页撤销。", "到期后云同步数据会删除。").forEachIndexed { index, item ->
                if (index > 0) Divider()
                Text(item, Modifier.padding(horizontal = 16.dp, vertical = 13.dp), color = colors.primary, fontSize = 16.sp)
            }
        }
        FormSection(null, "请输入当前密码确认。") {
            PasswordRow("当前密码", password) { password = it }
        }
        FormSection(null) {
            // The action is enabled only with a non-empty password and busy null; the fifth
            // argument is true only while busy equals "delete-account".
            CenterRow("申请注销账号", true, password.isNotEmpty() && busy == null, Red, busy == "delete-account") { confirming = true }
        }
    }
    if (confirming) {
        // The dialog only exists while confirming is true, and dismissing it resets the flag
        // without calling onConfirm.
        ConfirmDialog(
            title = "确定申请注销账号？",
            message = "账号将立即停用，7 天内可撤销；到期后云同步数据会删除。",
            confirm = "申请注销",
            onDismiss = { confirming = false },
            onConfirm = {
                confirming = false
                onConfirm(password)
                // Clear the entered password once the request has been handed off
                password = ""
            },
        )
    }
}
