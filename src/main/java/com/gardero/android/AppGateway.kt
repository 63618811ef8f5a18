/*
 * Routes calls from the JavaScript layer to session reporting, account auth actions or upstream
 * services, and keeps the signed-in AppLogin in memory backed by a LoginStore. The fields login,
 * loaded and refreshing are only touched while holding the Mutex, while network calls in send run
 * outside it on the IO dispatcher. A login is read lazily from the store, dropped once expired,
 * replaced after login or refresh, and deleted on logout, forget, a rejected refresh or a
 * signed-in-elsewhere 403. Signed upstream calls get a current login, possibly refreshing it
 * first, and retry once after a 401.
 */
package com.gardero.android

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/// App-owned bridge between the JavaScript layer and the real services; only
/// this class talks to service URLs and holds account credentials.
class AppGateway(private val store: LoginStore) {

    /**
     * Stays true after a forget, so a null login is not read back from the store on the next
     * access.
     */
    private var loaded = false
    private var login: AppLogin? = null
    /**
     * Non-null only while one caller's refresh request is in flight; other callers await this same
     * deferred.
     */
    private var refreshing: CompletableDeferred<AppLogin?>? = null
    private val lock = Mutex()

    /**
     * Whole seconds, the unit given to expired, needsRefresh and fromResponse.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000L

    /// Caller holds `lock`.
    private fun currentLocked(): AppLogin? {
        if (!loaded) {
            login = store.read()
            loaded = true
        }
        val current = login
        // Forgetting clears the field, so the return below yields null for an expired login.
        if (current != null && current.expired(now())) forgetLocked()
        return login
    }

    private fun storeLocked(value: AppLogin) {
        login = value
        loaded = true
        store.write(value)
    }

    private fun forgetLocked() {
        login = null
        loaded = true
        store.delete()
    }

    suspend fun handle(
        route: AppServices.Route,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?
    ): GatewayReply = when (route) {
        is AppServices.Route.Session -> {
            // The lock covers only the state read; the reply is built after it is released.
            val current = lock.withLock { currentLocked() }
            // Only the user id and refresh expiry leave this class; tokens are never put in the
            // reply.
            if (current == null) GatewayReply.json(200, JSONObject().put("signed_in", false))
            else GatewayReply.json(
                200,
                JSONObject().put("signed_in", true)
                    .put("user_id", current.userID)
                    .put("session_expires_at", current.refreshExpiresAt)
            )
        }
        is AppServices.Route.Auth -> auth(route.action, body)
        is AppServices.Route.Upstream -> forward(route, method, headers, body)
    }

    private suspend fun auth(action: String, body: ByteArray?): GatewayReply = when (action) {
        "register", "login" -> {
            if (body == null) {
                GatewayReply.error(400, "invalid_request")
            } else {
                val endpoint =
                    if (action == "login") "/account/mobile-app/login" else "/account/mobile-app/register"
                val reply = send(
                    AppServices.Service.ACCOUNT, endpoint, null, "POST",
                    mapOf("content-type" to "application/json"), body, null
                )
                // Non-200 replies pass through with the upstream status, body and allowed headers.
                if (reply.status != 200) {
                    reply
                } else {
                    // A 200 whose body is not JSON, or that fromResponse rejects, becomes a 503
                    // and leaves any stored login untouched.
                    val payload = try { JSONObject(String(reply.body)) } catch (_: Exception) { null }
                    val fresh = payload?.let { AppLogin.fromResponse(it, now()) }
                    if (payload == null || fresh == null) {
                        GatewayReply.error(503, "web_session_temporarily_unavailable")
                    } else {
                        // Replaces any earlier login in memory and in the store before the reply
                        // is built.
                        lock.withLock { storeLocked(fresh) }
                        GatewayReply.json(
                            200,
                            JSONObject().put("user", payload.opt("user") ?: JSONObject.NULL)
                                .put("session_expires_at", fresh.refreshExpiresAt)
                        )
                    }
                }
            }
        }
        "logout" -> {
            val current = lock.withLock { currentLocked() }
            if (current != null) {
                // The remote reply is ignored; the call is skipped when no unexpired login exists.
                send(
                    AppServices.Service.ACCOUNT, "/account/logout", null, "POST",
                    mapOf("content-type" to "application/json"),
                    "{}".toByteArray(), current.accessToken
                )
            }
            // Local logout is authoritative even after an offline remote call.
            lock.withLock { forgetLocked() }
            GatewayReply.json(200, JSONObject().put("s", "ok"))
        }
        "forget" -> {
            // Clears locally without any network call.
            lock.withLock { forgetLocked() }
            GatewayReply.json(200, JSONObject().put("s", "ok"))
        }
        else -> GatewayReply.error(404, "route_not_found")
    }

    /// Signed routes get Bearer auth and one retry after a refresh on 401.
    private suspend fun forward(
        route: AppServices.Route.Upstream,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?
    ): GatewayReply {
        // Unsigned routes never carry a token.
        if (!route.signed) return send(route.service, route.path, route.query, method, headers, body, null)

        // currentLogin may already have refreshed before this first attempt.
        val current = currentLogin() ?: return GatewayReply.error(401, "account_login_required")
        val first = send(route.service, route.path, route.query, method, headers, body, current.accessToken)
        val reply = if (first.status != 401) {
            first
        } else {
            // A null refresh means the login was dropped, so the original 401 is returned; if
            // refresh handed back the same login, the retry reuses the same token.
            val refreshed = refresh(current) ?: return first
            send(route.service, route.path, route.query, method, headers, body, refreshed.accessToken)
        }
        // Only a 403 whose error code matches ends the local session; other replies are returned
        // as they are.
        if (reply.status != 403 || errorCode(reply.body) != "account_signed_in_elsewhere") return reply
        lock.withLock { forgetLocked() }
        return reply
    }

    private suspend fun currentLogin(): AppLogin? {
        val current = lock.withLock { currentLocked() } ?: return null
        // A login near expiry is refreshed before use rather than waiting for a 401.
        return if (!current.needsRefresh(now())) current else refresh(current)
    }

    /// One refresh barrier: concurrent 401s share a single /refresh call.
    private suspend fun refresh(used: AppLogin): AppLogin? {
        val waiter: CompletableDeferred<AppLogin?>
        val leader: Boolean
        lock.withLock {
            val current = login
            // If another caller already rotated the token since used was read and the new one is
            // still fresh, it is returned with no network call.
            if (current != null && current.accessToken != used.accessToken && !current.needsRefresh(now())) {
                return current
            }
            val existing = refreshing
            if (existing != null) {
                waiter = existing
                leader = false
            } else {
                waiter = CompletableDeferred()
                refreshing = waiter
                leader = true
            }
        }
        // Followers get exactly the leader's result, null included.
        if (!leader) return waiter.await()

        // The request runs outside the lock so other callers are not blocked on the network. It and
        // what follows finish even when the leader is cancelled, so the followers are always woken.
        return withContext(NonCancellable) {
            val result = requestRefresh(used)
            lock.withLock {
                // Cleared before completing, so a later 401 can start a new refresh instead of reusing
                // a finished one.
                refreshing = null
                when {
                    result == null -> forgetLocked()
                    // A result equal to used means nothing changed, so nothing is written.
                    result != used -> storeLocked(result)
                }
            }
            // Completed after the lock is released, waking every follower.
            waiter.complete(result)
            result
        }
    }

    private suspend fun requestRefresh(used: AppLogin): AppLogin? {
        val body = JSONObject().put("refresh_token", used.refreshToken).toString().toByteArray()
        // Unknown transport outcome must not force a relog.
        val reply = send(
            AppServices.Service.ACCOUNT, "/account/refresh", null, "POST",
            mapOf("content-type" to "application/json"), body, null, offlineStatus = -1
        )
        // -1 is the sentinel send returns on any transport failure here.
        if (reply.status == -1) return used
        if (reply.status == 200) {
            try {
                val rotated = AppLogin.fromResponse(JSONObject(String(reply.body)), now())
                if (rotated != null) return rotated
            } catch (_: Exception) {
            }
        }
        // Only 401 or 403 counts as rejection and leads to forgetting; for example a 500, or a 200
        // that fromResponse rejects, keeps used.
        return if (reply.status == 401 || reply.status == 403) null else used
    }

    private suspend fun send(
        service: AppServices.Service,
        path: String,
        query: String?,
        method: String,
        headers: Map<String, String>,
        body: ByteArray?,
        token: String?,
        offlineStatus: Int = 503
    ): GatewayReply = withContext(Dispatchers.IO) {
        // A URL that cannot be built or opened yields 400 before any request is made.
        val connection = try {
            (URL(AppServices.url(service, path, query)).openConnection() as HttpURLConnection)
        } catch (_: Exception) {
            return@withContext GatewayReply.error(400, "invalid_request")
        }
        try {
            connection.requestMethod = method
            connection.useCaches = false
            // Redirects are not followed, so a 3xx is returned to the caller as is.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 130_000

            var hasAccept = false
            // Names are checked against the allowlist in lowercase but sent with their original
            // spelling.
            headers.forEach { (rawName, value) ->
                val name = rawName.lowercase()
                if (name in AppServices.forwardedRequestHeaders) {
                    connection.setRequestProperty(rawName, value)
                    if (name == "accept") hasAccept = true
                }
            }
            // Defaults Accept to JSON only when no allowed accept header came in.
            if (!hasAccept) connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // Every method other than GET and HEAD sends a fixed-length body, empty when none was
            // given.
            if (method != "GET" && method != "HEAD") {
                val content = body ?: ByteArray(0)
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(content.size)
                connection.outputStream.use { it.write(content) }
            }

            val status = connection.responseCode
            // Bodies of 4xx and 5xx replies come from the error stream, which may be null and then
            // gives an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { readAll(it) } ?: ByteArray(0)
            val response = LinkedHashMap<String, String>()
            for ((rawName, values) in connection.headerFields) {
                // The status line appears under a null key and is skipped.
                val name = rawName?.lowercase() ?: continue
                if (name in AppServices.forwardedResponseHeaders && !values.isNullOrEmpty()) {
                    // Repeated headers are joined, for example two values a and b become "a, b".
                    response[name] = values.joinToString(", ")
                }
            }
            GatewayReply(status, bytes, response)
        } catch (_: Exception) {
            // Any failure while connecting, writing or reading, timeouts included, ends up here.
            if (offlineStatus == -1) GatewayReply(-1, ByteArray(0), emptyMap())
            else GatewayReply.error(offlineStatus, "upstream_unavailable")
        } finally {
            // Runs on every path, including after the early returns above.
            connection.disconnect()
        }
    }

    private fun readAll(stream: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        stream.copyTo(output, 64 * 1024)
        return output.toByteArray()
    }

    private fun errorCode(body: ByteArray): String? = try {
        val json = JSONObject(String(body))
        // detail.error wins over a top-level error; for {"detail":{"error":""},"error":"x"} the
        // empty inner value is skipped and "x" is returned, and so is a JSON null one.
        json.optJSONObject("detail")?.optString("error")?.takeIf { it.isNotEmpty() && it != "null" }
            ?: json.optString("error").takeIf { it.isNotEmpty() && it != "null" }
    } catch (_: Exception) {
        null
    }
}
