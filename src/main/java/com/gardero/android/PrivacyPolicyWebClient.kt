/*
 * Sets up the WebView that shows the privacy policy. Every resource request goes through the
 * session. Only the policy URL itself loads inside the view, and other links are handed off or
 * dropped.
 */
package com.gardero.android

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PrivacyPolicyWebClient(
    private val session: TradingSession,
    private val location: PrivacyPolicyLocation,
    private val context: Context
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        session.interceptForPolicy(request)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Exact string match, so the same page with another query or a trailing slash is treated
        // as a different link.
        if (uri.toString() == location.url) return false
        // Links with other schemes are blocked. If no app can open a link, runCatching swallows
        // the error.
        if (uri.scheme in setOf("https", "http", "mailto")) runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        return true
    }
    override fun onPageFinished(view: WebView, url: String?) {
        // Unhides the page's sync-boundary element after load, if the page has one.
        if (location.syncBoundary) view.evaluateJavascript("var n=document.getElementById('tf-web-sync-boundary');if(n)n.hidden=false;", null)
    }
}
