/*
 * Shows the privacy policy over the account panel or the account sheet: a page with a back and a
 * close action around a WebView of its own, whose PrivacyPolicyWebClient lets AppPageServer answer
 * the policy location and hands every other link to the system. Back, close and the system back
 * all return to where the sheet was opened.
 */
package com.gardero.android

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun PrivacyPolicySheet(
    session: TradingSession,
    initialLocation: PrivacyPolicyLocation,
    onBackToAccount: () -> Unit,
) {
    val colors = LocalShellColors.current
    FullScreenLayer(onBackToAccount) {
        AccountPageScaffold("隐私政策", colors, true, onBackToAccount, onBackToAccount) {
            item { PolicyView(session, initialLocation) }
        }
    }
}

/** The policy page fills the list's height; it loads once, for the location it was made with. */
@Composable
private fun LazyItemScope.PolicyView(session: TradingSession, location: PrivacyPolicyLocation) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // The policy is a plain page: no script bridge, no files, no popups.
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = PrivacyPolicyWebClient(session, location, context)
                loadUrl(location.url)
            }
        },
        modifier = Modifier.fillMaxWidth().fillParentMaxHeight(),
        onRelease = { it.destroy() },
    )
}
