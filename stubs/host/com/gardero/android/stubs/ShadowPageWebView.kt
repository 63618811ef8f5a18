/*
 * Stands in for the system WebView (android.webkit.WebView), which cannot run under Robolectric:
 * a Robolectric shadow that extends Robolectric's own ShadowWebView (settings, client, history,
 * pause/resume records) and hands loads, reloads and scripts to the WebView's StandInPage, which
 * also gives the document's title.
 */
package com.gardero.android.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    /** The page shown in this WebView. */
    val page: StandInPage by lazy { StandInPage(realView as WebView) }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        page.open(url)
    }

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        page.open(url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        page.reload()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        page.evaluate(script, callback)
    }

    @Implementation
    override fun getTitle(): String? = page.title

    @Implementation
    override fun destroy() {
        super.destroy()
        page.close()
    }
}
