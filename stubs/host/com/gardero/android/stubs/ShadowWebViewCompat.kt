/*
 * Stands in for androidx.webkit.WebViewCompat's web message listener calls into the system
 * WebView: a Robolectric shadow that gives the listener and its allowed origins to the WebView's
 * StandInPage, which posts the page's messages to it.
 */
package com.gardero.android.stubs

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) = StandInPage.of(webView).listen(jsObjectName, allowedOriginRules, listener)

        @JvmStatic
        @Implementation
        fun removeWebMessageListener(webView: WebView, jsObjectName: String) =
            StandInPage.of(webView).unlisten(jsObjectName)
    }
}
