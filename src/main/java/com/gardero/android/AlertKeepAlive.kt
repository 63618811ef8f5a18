/*
 * Keeps price-alert push delivery running: each sync, while alert push is on, starts the JPush
 * SDK again, which brings back its connection when the system stopped it and leaves a running one
 * as it is. With alert push off nothing is started.
 */
package com.gardero.android

import android.content.Context
import cn.jpush.android.api.JPushInterface

object AlertKeepAlive {
    /** Called when the app comes to the front and after push is enabled. */
    fun sync(context: Context) {
        val ctx = context.applicationContext
        if (PushRegistry.enabled(ctx)) JPushInterface.init(ctx)
    }
}
