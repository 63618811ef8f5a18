/*
 * Stands in for androidx.webkit.WebViewFeature's check of the system WebView: a Robolectric shadow
 * (androidx.webkit is instrumented, see robolectric.properties) that reports the features the
 * WebView stand-in offers, the web message listener among them.
 */
package com.gardero.android.stubs

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        private val supported = setOf(WebViewFeature.WEB_MESSAGE_LISTENER)

        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature in supported
    }
}
