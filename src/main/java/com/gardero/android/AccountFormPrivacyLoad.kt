/*
 * Asks the session for the privacy-policy location and stores it in Compose state; on a null
 * result it sets the failure flag and a retry message instead.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState

internal suspend fun loadPrivacyPolicy(
    session: TradingSession,
    privacy: MutableState<PrivacyPolicyLocation?>,
    failed: MutableState<Boolean>,
    message: MutableState<String?>
) {
    val location = session.privacyPolicy()
    if (location != null) {
        privacy.value = location
    } else {
        failed.value = true
        message.value = "隐私政策暂时无法打开，请稍后重试。"
    }
}
