/*
 * Parses app-origin URLs under /__app__/ into typed routes: the session endpoint, a fixed set of
 * auth actions, or an upstream call to one of three services. It also builds the outgoing upstream
 * URL from a service's base and prefix, and holds the header allowlists for the native/upstream
 * boundary. Every rejection returns null, so callers treat null as "not a gateway route".
 */
package com.gardero.android

import java.net.URI

/**
 * Native cloud/service requests.
 */
object AppServices {
  /**
   * key is the URL segment after up/ or open/, and of returns null for unknown keys.
   */
  enum class Service(val key: String) {
    ACCOUNT("account"),
    DATA("data"),
    MARKET("market"),
    ;

    companion object {
      fun of(key: String): Service? = entries.find { it.key == key }
    }
  }

  sealed interface Route {
    /**
     * signed is true for up/ routes and false for open/ routes. query is the raw, still
     * percent-encoded query.
     */
    data class Upstream(
      val service: Service,
      val path: String,
      val query: String?,
      val signed: Boolean,
    ) : Route

    data class Auth(val action: String) : Route

    data object Session : Route
  }

  /**
   * Each entry is matched as a plain prefix, so one without a trailing slash, such as
   * /editor_picks, also admits longer names that start with it.
   */
  private val roots: List<String> = listOf(
    "/account/",
    "/pine/",
    "/editor_picks",
    "/chart-links/",
    "/v1/market/",
    "/news/",
    "/auth/diagnostics/",
  )

  fun base(service: Service): String {
    return when (service) {
      Service.ACCOUNT -> "https://api.vendor.example"
      Service.DATA -> "https://data.vendor.example"
      Service.MARKET -> "https://stream.vendorchat.example"
    }
  }

  fun pathPrefix(service: Service): String {
    return when (service) {
      Service.MARKET -> "/app-market"
      else -> ""
    }
  }

  fun url(service: Service, path: String, query: String?): String {
    // For example, MARKET with path /v1/market/x and query a=1 gives the base, then
    // /app-market/v1/market/x?a=1. A null or empty query adds no "?".
    return base(service) + pathPrefix(service) + path + if (query.isNullOrEmpty()) "" else "?$query"
  }

  // Only these request headers cross the native/upstream boundary.
  val forwardedRequestHeaders: Set<String> = setOf(
    "accept",
    "content-type",
    "if-match",
    "x-trade-flow-storage-version",
  )

  val forwardedResponseHeaders: Set<String> = setOf("content-type", "retry-after", "etag", "server-timing")

  val authActions: Set<String> = setOf("login", "register", "logout", "forget")

  fun route(url: String): Route? {
    // Maps /__app__/ paths on the app origin to session, auth or upstream routes.
    val uri = try { URI(url) } catch (_: Exception) { return null }
    if (!AppOrigin.accepts(uri)) return null
    val path = uri.rawPath ?: return null
    if (!path.startsWith("/__app__/")) return null
    val remainder = path.removePrefix("/__app__/")
    if (remainder == "session") return Route.Session
    // limit = 3 keeps any further slashes in the last part, so up/data/news/a/b splits into up,
    // data and news/a/b, giving upstream path /news/a/b.
    val parts = remainder.split("/", limit = 3)
    if (parts.size == 2 && parts[0] == "auth") {
      // An unknown action returns null and never reaches the upstream checks.
      return parts[1].takeIf { it in authActions }?.let(Route::Auth)
    }
    if (parts.size != 3 || (parts[0] != "up" && parts[0] != "open")) return null
    val service = Service.of(parts[1]) ?: return null
    val upstreamPath = "/" + parts[2]
    // The upstream path is untrusted input.
    if (!safeUpstreamPath(upstreamPath)) return null
    // Market routes are limited to /v1/market/.
    if (service == Service.MARKET && !upstreamPath.startsWith("/v1/market/")) return null
    return Route.Upstream(service, upstreamPath, uri.rawQuery, signed = parts[0] == "up")
  }

  /**
   * An upstream path must be bounded, printable ASCII, free of empty or dot segments,
   * and start with one of the fixed roots.
   */
  fun safeUpstreamPath(path: String): Boolean {
    if (path.length > 512 || path.contains("//")) return false
    if (path.any { it.code < 33 || it.code >= 127 }) return false
    // drop(1) skips the empty piece before the leading slash. A trailing slash leaves an empty
    // last segment, so /news/ itself is rejected.
    if (path.split("/").drop(1).any { it == "." || it == ".." || it.isEmpty() }) return false
    return roots.any { path.startsWith(it) }
  }
}
