/*
 * Adds the account panel's data rows to a caller's column and shares MutableState holders with the
 * rest of the panel. The busy holder gates the export and delete rows. Export reports through
 * busy, notice, state and error. Delete only raises a confirmation flag, and the privacy row loads
 * a location asynchronously into privacy.
 */
package com.gardero.android

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 账号面板的数据相关入口：
 * - 导出账号数据（导出进行中时显示忙碌状态）；
 * - 删除云同步数据（先请求确认）；
 * - 隐私政策（异步读取隐私政策位置）。
 */
internal class AccountPanelDataSection(
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val context: Context,
    private val colors: ShellColors,
    private val busy: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val state: MutableState<AccountPanelState?>,
    private val error: MutableState<String?>,
    private val confirmingDeleteSync: MutableState<Boolean>,
    private val privacy: MutableState<PrivacyPolicyLocation?>,
) {
    @Composable
    operator fun invoke(formSection: ColumnScope) {
        with(formSection) {
            // Both busy checks read the same holder: any non-null value disables the row, and only
            // the value "export-account" shows it as busy.
            LinkRow("导出账号数据", "", false, enabled = busy.value == null, isLoading = busy.value == "export-account", onClick = remember(scope, context, session) { { exportAccount(scope, context, session, busy, notice, state, error) } })
            Divider()
            LinkRow("删除云同步数据", "", false, enabled = busy.value == null, color = Red, onClick = remember { { confirmingDeleteSync.value = true } })
            Divider()
            // This row ignores busy; privacy is set once the launched coroutine returns.
            LinkRow("隐私政策", "", false, color = colors.accent, onClick = remember(scope, session) { { scope.launch { privacy.value = session.privacyPolicy() } } })
        }
    }
}
