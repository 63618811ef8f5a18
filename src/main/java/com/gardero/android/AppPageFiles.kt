/*
 * Maps URLs on the accepted origin to bundled asset paths under the web root and picks a content
 * type by file extension. assetPath returns null for any URL it will not serve.
 */
package com.gardero.android

import java.net.URI

object AppPageFiles {
    const val ASSET_ROOT = "web"

    fun assetPath(url: String): String? {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return null
        }
        if (!AppOrigin.accepts(uri)) return null
        val path = uri.path ?: return null
        val relative = when {
            path == "/ios" || path == "/ios/" || path == "/ios/index.html" -> "/ios/index.html"
            // Strips the /ios prefix, e.g. /ios/js/app.js becomes /js/app.js and then
            // web/js/app.js.
            path.startsWith("/ios/") -> path.substring(4)
            else -> path
        }
        // Rejects an empty path and the bare root "/".
        if (!relative.startsWith("/") || relative.length < 2) return null
        val parts = relative.substring(1).split("/")
        // Reject empty, dot and hidden segments so the path stays inside the asset root.
        for (part in parts) {
            if (part.isEmpty() || part == "." || part == ".." || part.startsWith(".")) {
                return null
            }
        }
        return "$ASSET_ROOT/${parts.joinToString("/")}"
    }

    /**
     * Uses the lowercased text after the last dot, so APP.JS gives text/javascript; no dot or an
     * unknown extension gives application/octet-stream.
     */
    fun mimeType(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json", "map" -> "application/json"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "gif" -> "image/gif"
        "ico" -> "image/x-icon"
        "woff" -> "font/woff"
        "woff2" -> "font/woff2"
        "ttf" -> "font/ttf"
        "otf" -> "font/otf"
        "wasm" -> "application/wasm"
        "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    /**
     * JSON and SVG count as text alongside every text/ type.
     */
    fun isText(mime: String): Boolean = mime.startsWith("text/") || mime == "application/json" || mime == "image/svg+xml"
}
