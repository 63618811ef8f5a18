/*
 * Account details rows in the panel column, built from the current AccountPanelState. Clicks
 * change shared MutableState holders: the name draft and editing flag, the page, and copied
 * through copy. The user ID shows shortened (shortHash) and is copied whole. The reset link goes
 * through switchTo with close and openScreen. No data is loaded here.
 */
package com.gardero.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.AccountDetailsSection(
    current: AccountPanelState,
    context: Context,
    close: () -> Unit,
    openScreen: (AccountScreen) -> Unit,
    busy: MutableState<String?>,
    nameDraft: MutableState<String>,
    editingName: MutableState<Boolean>,
    copied: MutableState<String?>,
    page: MutableState<AccountPage?>,
) {
    // An empty name shows a placeholder label, but the draft at edit time takes the raw value, so
    // editing starts from an empty field.
    val displayName = current.displayName.ifEmpty { "未设置" }
    // Starts editing the user name from the current value.
    val editName =
        remember(current) {
            {
                nameDraft.value = current.displayName
                editingName.value = true
            }
        }
    // The row is disabled while busy holds any non-null value.
    LinkRow(
        label = "用户名",
        value = displayName,
        enabled = busy.value == null,
        onClick = editName,
    )
    Divider()
    LinkRow("登录账号", current.identity, false)
    // Both this divider and the ID row are left out when userId is empty.
    if (current.userId.isNotEmpty()) {
        Divider()
        // The click lambda is keyed on context and current, so it always copies the ID shown in
        // this composition.
        LinkRow(
            "用户 ID",
            shortHash(current.userId),
            false,
            icon = Icons.Outlined.ContentCopy,
            onClick = remember(context, current) { { copy(context, copied, current.userId, "用户 ID 已复制") } },
        )
    }
    Divider()
    // With no keys, this lambda is kept for the life of the composition.
    LinkRow(label = "修改密码", value = "", onClick = remember { { page.value = AccountPage.CHANGE_PASSWORD } })
    Divider()
    // Its lambda is rebuilt only when close or openScreen changes.
    LinkRow(
        label = "忘记密码",
        value = "用验证码重设",
        onClick = remember(close, openScreen) { { switchTo(close, openScreen, AccountScreen.RESET) } },
    )
}
