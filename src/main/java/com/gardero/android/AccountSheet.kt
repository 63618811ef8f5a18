/*
 * The account sheet over the main screen: sign-in, registration and password reset. It collects
 * AccountFields for the shown AccountScreen, sends them through TradingSession.runAccountAction
 * (the page signs in and reloads), shows the page's message when the action fails and closes
 * (MainScreen passes closeAccountScreen) once it succeeds. Registration also asks for consent and can open the
 * privacy policy. The fields stay while the sheet switches screens.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun AccountSheet(session: TradingSession, screen: AccountScreen, close: () -> Unit) {
    val colors = LocalShellColors.current
    val scope = rememberCoroutineScope()
    var fields by remember { mutableStateOf(AccountFields()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember(screen) { mutableStateOf<String?>(null) }
    val privacy = remember { mutableStateOf<PrivacyPolicyLocation?>(null) }
    val privacyFailed = remember { mutableStateOf(false) }
    val privacyMessage = remember { mutableStateOf<String?>(null) }
    val (title, action) = when (screen) {
        AccountScreen.LOGIN -> "账号登录" to "登录"
        AccountScreen.REGISTER -> "手机号注册" to "注册"
        AccountScreen.RESET -> "重设密码" to "重设并登录"
    }
    fun submit() = scope.launch {
        busy = true
        message = null
        val result = session.runAccountAction(screen.key, fields)
        busy = false
        if (result.ok) {
            close()
        } else {
            message = result.message.ifEmpty { "操作暂未完成，请稍后重试。" }
        }
    }

    FullScreenLayer(close) {
        AccountPageScaffold(title, colors, false, {}, close) {
            item {
                FormSection(null, message ?: if (screen == AccountScreen.LOGIN) null else "验证码以短信发到这个手机号。") {
                    AuthField("手机号", fields.phone, { fields = fields.copy(phone = AccountFields.digits(it, 11)) }, keyboardType = KeyboardType.Phone)
                    if (screen != AccountScreen.LOGIN) {
                        AuthField("验证码", fields.code, { fields = fields.copy(code = AccountFields.digits(it, 6)) }, keyboardType = KeyboardType.Number)
                    }
                    AuthField(if (screen == AccountScreen.RESET) "新密码" else "密码", fields.password, { fields = fields.copy(password = it) }, secure = true)
                    if (screen == AccountScreen.REGISTER) {
                        AuthField("昵称（选填）", fields.displayName, { fields = fields.copy(displayName = it) })
                    }
                }
            }
            if (screen == AccountScreen.REGISTER) item {
                FormSection(null, privacyMessage.value) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).toggleable(fields.consent) { fields = fields.copy(consent = it) }
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (fields.consent) Icons.Outlined.CheckCircle else Icons.Outlined.Circle, null, Modifier.size(20.dp), if (fields.consent) Green else colors.secondaryText)
                        Text("我已阅读并同意隐私政策", Modifier.weight(1f), colors.secondary)
                    }
                    Divider()
                    LinkRow("隐私政策", "", false, color = colors.accent) {
                        privacyMessage.value = null
                        scope.launch { loadPrivacyPolicy(session, privacy, privacyFailed, privacyMessage) }
                    }
                }
            }
            item {
                FormSection(null) {
                    CenterRow(action, bold = true, enabled = fields.canSubmit(screen) && !busy, isLoading = busy) { submit() }
                }
            }
            if (screen == AccountScreen.LOGIN) item {
                FormSection(null) {
                    LinkRow("注册账号", "新手机号") { session.openAccountScreen(AccountScreen.REGISTER) }
                    Divider()
                    LinkRow("忘记密码", "用验证码重设") { session.openAccountScreen(AccountScreen.RESET) }
                }
            } else item {
                FormSection(null) {
                    LinkRow("已有账号，去登录", "") { session.openAccountScreen(AccountScreen.LOGIN) }
                }
            }
        }
    }
    privacy.value?.let { location -> PrivacyPolicySheet(session, location) { privacy.value = null } }
}
