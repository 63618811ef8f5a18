/*
 * Turns a URL into a bundled asset reply: mapped, readable assets return 200 with their bytes and
 * MIME type, and anything else returns 404 route_not_found.
 */
package com.gardero.android

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests outside the gateway are served from the app's bundled assets.
// The asset is read on the IO dispatcher, off the main thread the fetch coroutine runs on.
internal suspend fun TradingSession.bundledFile(url: String): GatewayReply = withContext(Dispatchers.IO) {
  val asset = AppPageFiles.assetPath(url)
    ?: return@withContext GatewayReply.error(404, "route_not_found")
  try {
    appContext.assets.open(asset).use { stream ->
      GatewayReply(200, stream.readBytes(), mapOf("content-type" to AppPageFiles.mimeType(asset)))
    }
  } catch (_: IOException) {
    GatewayReply.error(404, "route_not_found")
  }
}
