/*
 * Fixes the web app's origin and accepts a URI only when its scheme and host match, it has no
 * explicit port and it has no user info.
 */
package com.gardero.android

import java.net.URI

object AppOrigin {
    const val ORIGIN = "https://app-host.example"
    const val ENTRY = "$ORIGIN/ios/"

    const val HOST = "app-host.example"
    const val SCHEME = "https"

    fun accepts(uri: URI): Boolean {
        return uri.scheme == SCHEME && uri.host == HOST && uri.port == -1 && uri.rawUserInfo == null
    }
}
