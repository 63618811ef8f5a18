/*
 * Answers WebView requests for the app's own https origin and returns null for every other URL, so
 * the WebView loads those itself. Gateway routes from AppServices.route go to AppGateway for GET
 * and HEAD, and other methods get 405. Any other path is mapped by AppPageFiles to a bundled asset
 * and streamed from the AssetManager, or answered with 404. Every gateway reply passes through one
 * converter that sets the MIME type, status, reason phrase and caching header.
 */
package com.gardero.android

import android.content.res.AssetManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking

/**
 * Resolves app-origin page requests to bundled APK assets or gateway routes.
 * Requests outside the app origin proceed to the WebView network.
 */
class AppPageServer(
    private val assets: AssetManager,
    private val gateway: AppGateway,
) {
    /**
     * Path-only contract: the request BODY never reaches this layer, so only GET/HEAD are
     * forwarded to the gateway; every other method is answered with 405 and must go through
     * the bridge. Requests on the app origin are always answered here, never passed on.
     */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (!(request.url.scheme == AppOrigin.SCHEME && request.url.host == AppOrigin.HOST)) return null
        val route = AppServices.route(url)
        if (route != null) {
            val method = request.method.uppercase()
            return when (method) {
                "GET", "HEAD" -> reply(
                    runBlocking {
                        // runBlocking holds this thread until the suspending handler finishes,
                        // because intercept must return a complete response.
                        gateway.handle(route, method, request.requestHeaders, null)
                    },
                )
                else -> reply(GatewayReply.error(405, "android_body_via_bridge"))
            }
        }
        val path = AppPageFiles.assetPath(url) ?: return notFound(url)
        return try {
            val mime = AppPageFiles.mimeType(path)
            val stream = assets.open(path, AssetManager.ACCESS_STREAMING)
            // A charset is passed only for text MIME types, so binary assets get null. no-cache
            // makes the WebView revalidate each load.
            WebResourceResponse(mime, if (AppPageFiles.isText(mime)) "utf-8" else null, 200, "OK",
                mapOf("Cache-Control" to "no-cache"), stream)
        } catch (_: FileNotFoundException) {
            notFound(url)
        }
    }

    private fun notFound(url: String): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            mapOf("Cache-Control" to "no-cache"), ByteArrayInputStream(ByteArray(0)))
    }

    /** The one and only shape of a gateway response leaving the Kotlin side. */
    private fun reply(reply: GatewayReply): WebResourceResponse {
        // The lookup uses the exact lowercase key. WebResourceResponse takes the MIME type
        // separately, so "application/json; charset=utf-8" becomes "application/json" and the
        // charset is always fixed to utf-8.
        val mime = reply.headers["content-type"] ?: "application/json"
        // The status is clamped into 100..599, so 700 becomes 599 and 0 becomes 100. The reason
        // phrase still uses the raw status, so both of those get the generic phrase.
        return WebResourceResponse(
            mime.substringBefore(';').trim(),
            "utf-8",
            reply.status.coerceIn(100, 599),
            reason(reply.status),
            reply.headers.filterKeys { it != "content-type" } + ("Cache-Control" to "no-store"),
            ByteArrayInputStream(reply.body),
        )
    }

    /**
     * Unlisted codes fall back to a fixed word, so the reason phrase is never empty.
     */
    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        409 -> "Conflict"
        412 -> "Precondition Failed"
        413 -> "Payload Too Large"
        429 -> "Too Many Requests"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> "Status"
    }

    private companion object {
        const val TAG = "Vendor"
    }
}
