/*
 * Stands in for androidx.webkit.WebViewCompat's web message listener calls into the system
 * WebView: a Robolectric shadow that gives the listener and its allowed origins to the WebView's
 * StandInPage, which posts the page's messages to it; and for its provider package query, which
 * names the stand-in WebView's own package and version.
 */
package com.gardero.android.stubs

import android.content.Context
import android.content.pm.PackageInfo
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

        /** The package that provides the system WebView: here the stand-in's own. */
        @JvmStatic
        @Implementation
        fun getCurrentWebViewPackage(context: Context): PackageInfo = PackageInfo().apply {
            packageName = "com.android.webview"
            versionName = "1.0"
        }
    }
}
