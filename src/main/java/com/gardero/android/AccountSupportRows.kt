/*
 * Adds a support link that sets the page to SUPPORT, and an accent-colored privacy policy link.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.AccountSupportRows(
    colors: ShellColors,
    scope: CoroutineScope,
    session: TradingSession,
    page: MutableState<AccountPage?>,
    privacy: MutableState<PrivacyPolicyLocation?>,
) {
    LinkRow("客服与反馈", "") { page.value = AccountPage.SUPPORT }
    Divider()
    LinkRow("隐私政策", "", false, color = colors.accent) {
        // privacyPolicy is a suspend call, so it is launched in the given scope and stored in
        // privacy when it returns.
        scope.launch { privacy.value = session.privacyPolicy() }
    }
}
