/*
 * Reads, through androidx WebViewCompat, which package currently provides the system WebView and
 * its version name, leaving both fields null when none is found.
 */
package com.gardero.android

import android.content.Context
import androidx.webkit.WebViewCompat

/**
 * Package name and version of the current system WebView provider.
 */
data class WebViewInfo(
    val packageName: String?,
    val version: String?,
) {
    companion object {
        fun read(context: Context) =
            // A null provider means no WebView package could be found.
            WebViewCompat.getCurrentWebViewPackage(context).let {
                WebViewInfo(packageName = it?.packageName, version = it?.versionName)
            }
    }
}
