/*
 * Builds parts of an account panel: a suspend helper that refreshes cloud sync usage into Compose
 * state, and a scrollable support screen. The helper writes into MutableState holders owned by the
 * caller, so the UI that reads them recomposes when they change. The support screen holds a
 * feedback link, copyable contact rows and a smoothness statistics toggle. It passes clipboard,
 * navigation and action work to lambdas from the caller, and keeps only the toggle's value as
 * local state.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

// Fetches the cloud sync usage; after a failed fetch the last known usage stays shown
// and an error is only set when nothing has been loaded yet.
internal suspend fun loadSyncUsage(
    session: TradingSession,
    usageState: MutableState<AccountSyncUsage?>,
    errorState: MutableState<String?>,
) {
    // Delegated properties read and write the holders directly, so assignments here update the
    // caller's state.
    var usage by usageState
    var error by errorState
    val result = session.runAccountPanelAction("sync-usage")
    val syncUsage = result.syncUsage
    if (result.ok && syncUsage != null) {
        usage = syncUsage
        // Clearing the error on success removes any message left by an earlier failed fetch.
        error = null
    } else if (usage == null) {
        // Falls back to a fixed message when the result's message is empty.
        error = result.message.ifEmpty { "读取云同步状态失败" }
    }
}

@Composable
internal fun SupportContacts(
    state: AccountPanelState,
    title: String,
    copy: (String, String) -> Unit,
    openFeedback: () -> Unit = {},
    run: (String, JSONObject) -> Unit,
) {
    val colors = LocalShellColors.current
    // Seeded once by remember with no key, so later changes to state.smoothness do not reset it
    // while this composable stays in composition.
    var smoothnessEnabled by remember { mutableStateOf(state.smoothness) }
    // No scroll of its own: it sits inside the support page's list.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FormSection(null, "在图表页写下问题、附上截图，客服的回复也在这里查看。") {
            LinkRow("提交反馈 / 我的反馈", "", onClick = { openFeedback() })
        }
        FormSection(null, "请勿通过客服发送密码、验证码或其他敏感信息。点一下复制。") {
            if (state.wechat.isNotEmpty()) Contact("微信客服", state.wechat, Icons.Outlined.Message, onClick = {
                copy(state.wechat, "微信号已复制")
            })
            // The divider appears only when both contacts are shown, so a single row has no
            // separator.
            if (state.wechat.isNotEmpty() && state.email.isNotEmpty()) Divider()
            if (state.email.isNotEmpty()) Contact("邮件客服", state.email, Icons.Outlined.Email, onClick = {
                copy(state.email, "邮箱已复制")
            })
        }
        FormSection(null, "自动发送切图耗时、卡顿次数等使用统计，帮助我们改进流畅度；不含自选、画线、笔记等个人内容。") {
            // Local state flips before run is called, so the switch moves at once; nothing here
            // reverts it if the action fails.
            ToggleRow("流畅度统计", smoothnessEnabled, onChange = { enabled ->
                smoothnessEnabled = enabled
                run("smoothness", JSONObject().put("enabled", enabled))
            })
        }
    }
}
