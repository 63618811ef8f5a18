/*
 * Builds a bridge fetch reply, from bundled assets when route is null or from the gateway
 * otherwise, then posts status, headers and a Base64 body as JSON tagged with the request id.
 */
package com.gardero.android

import android.util.Base64
import android.util.Log
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewFeature
import org.json.JSONObject

// Answers a page fetch over the bridge: gateway routes go to the gateway, anything else to the
// bundled assets. The reply is posted back on the "fetch" channel with a Base64 body.
internal suspend fun TradingSession.fetch(
  route: AppServices.Route?,
  request: JSONObject,
  id: Int,
  replyProxy: JavaScriptReplyProxy,
) {
  val reply =
    if (route == null) {
      bundledFile(request.optString("url"))
    } else {
      val headers = mutableMapOf<String, String>()
      request.optJSONObject("headers")?.let { pageHeaders ->
        for (key in pageHeaders.keys()) headers[key] = pageHeaders.optString(key)
      }
      // A missing or JSON-null body stays null rather than becoming a string, so the gateway
      // receives no body. A declared bodyBytes over the limit is refused before decoding.
      val rawBody = request.optString("body").takeIf { request.has("body") && !request.isNull("body") }
      val declaredTooLarge = request.optLong("bodyBytes") > TradingSession.MAX_REQUEST_BODY
      val body = if (declaredTooLarge) null else rawBody?.let { Base64.decode(it, Base64.NO_WRAP) }
      // The limit applies to the declared bodyBytes and to decoded bytes, 16 × 1024 × 1024 =
      // 16,777,216, and a null body counts as 0.
      if (declaredTooLarge || (body?.size ?: 0) > TradingSession.MAX_REQUEST_BODY) {
        GatewayReply.error(413, "request_body_too_large")
      } else {
        gateway.handle(route, request.optString("method", "GET").uppercase(), headers, body)
      }
    }

  val headers = JSONObject()
  for ((key, value) in reply.headers) headers.put(key, value)
  // Defaults to JSON only when the reply set no content-type of its own.
  if ("content-type" !in reply.headers) headers.put("content-type", "application/json")
  val json =
    JSONObject()
      .put("channel", "fetch")
      .put("id", id)
      .put("status", reply.status)
      .put("headers", headers)
      .put("body", Base64.encodeToString(reply.body, Base64.NO_WRAP))
  try {
    // Sends the JSON as UTF-8 bytes when array buffers are supported, otherwise as a string; the
    // content is the same either way.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)) {
      replyProxy.postMessage(json.toString().toByteArray(Charsets.UTF_8))
    } else {
      replyProxy.postMessage(json.toString())
    }
  } catch (_: Exception) {
    Log.w(TradingSession.TAG, "bridge.reply_failed")
  }
}
