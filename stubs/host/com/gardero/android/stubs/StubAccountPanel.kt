/*
 * Stands in for the account service's account-panel endpoints at api.vendor.example, beside
 * StubAccount (sign-in and payments), on the same in-memory users and sessions: password reset by
 * the verification code, password change, rename, account deletion (undone by signing in again
 * with the phone and password), the account's cloud-sync copy (upload, usage per bucket, delete),
 * the data export, the support contacts and support requests. Errors use StubAccount's shape.
 */
package com.gardero.android.stubs

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object StubAccountPanel {
    /** A sync bucket: its label and its limit in MiB. */
    class Bucket(val key: String, val label: String, val limitMiB: Int)

    val buckets = listOf(Bucket("watchlists", "自选", 5), Bucket("layouts", "图表布局", 20), Bucket("studies", "指标与模板", 10), Bucket("alerts", "警报", 5))

    /** Each user's cloud copy (user id → bucket → stored JSON), support requests, and the phones of deleted accounts. */
    val cloud = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()
    val requests = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    val deleted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private fun now() = System.currentTimeMillis() / 1000

    fun handle(request: StubRequest): StubReply? {
        val path = request.path
        val body = request.body
        when {
            request.method == "POST" && path == "/account/mobile-app/reset" -> return reset(body)
            // Signing in within the deletion's grace period undoes it; StubAccount then signs in.
            request.method == "POST" && path == "/account/mobile-app/login" -> {
                StubAccount.users[body.optString("phone")]?.takeIf { it.password == body.optString("password") }
                    ?.let { deleted.remove(it.phone) }
                return null
            }
            request.method == "GET" && path == "/account/support/contact" -> return StubReply.ok(contact())
        }
        val signed = path.startsWith("/account/me/") || path.startsWith("/account/sync/") ||
            path == "/account/export" || path == "/account/support/requests"
        if (!signed) return null
        val session = StubAccount.signedSession(request) ?: return StubReply.error(401, "invalid_access_token")
        val user = session.user
        val ok = JSONObject().put("s", "ok")
        return when {
            request.method == "POST" && path == "/account/me/password" -> when {
                body.optString("old_password") != user.password -> StubReply.error(400, "wrong_password")
                body.optString("new_password").length < 8 -> StubReply.error(400, "weak_password")
                else -> {
                    user.password = body.optString("new_password")
                    // Other devices are signed out; this one stays.
                    revoke(user) { it !== session }
                    StubReply.ok(ok)
                }
            }
            request.method == "POST" && path == "/account/me/display-name" -> {
                val name = body.optString("display_name").trim()
                if (name.isEmpty() || name.length > 32) StubReply.error(400, "invalid_display_name")
                else StubReply.ok(ok.also { user.displayName = name })
            }
            request.method == "POST" && path == "/account/me/delete" -> {
                if (body.optString("password") != user.password) return StubReply.error(400, "wrong_password")
                deleted += user.phone
                cloud.remove(user.id)
                revoke(user) { true }
                StubReply.ok(ok.put("undo_days", 7))
            }
            request.method == "POST" && path == "/account/sync/delete" -> StubReply.ok(ok.also { cloud.remove(user.id) })
            request.method == "POST" && path.startsWith("/account/sync/") -> {
                val bucket = buckets.find { it.key == path.substringAfterLast('/') } ?: return StubReply.error(404, "unknown_bucket")
                cloud.getOrPut(user.id) { ConcurrentHashMap() }[bucket.key] = body.toString()
                StubReply.ok(ok)
            }
            request.method == "GET" && path == "/account/sync/usage" -> StubReply.ok(usage(user))
            request.method == "GET" && path == "/account/export" -> StubReply.ok(export(user))
            request.method == "POST" && path == "/account/support/requests" -> support(user, body)
            else -> null
        }
    }

    /** Sets a new password for the phone when the code is the one sign-up takes; all its sessions end. */
    private fun reset(body: JSONObject): StubReply {
        val user = StubAccount.users[body.optString("phone")] ?: return StubReply.error(404, "phone_not_registered")
        if (body.optString("code") != StubAccount.CODE) return StubReply.error(400, "invalid_code")
        if (body.optString("password").length < 8) return StubReply.error(400, "weak_password")
        user.password = body.optString("password")
        revoke(user) { true }
        return StubReply.ok(JSONObject().put("s", "ok"))
    }

    private fun revoke(user: StubAccount.User, which: (StubAccount.Session) -> Boolean) {
        StubAccount.byAccess.values.filter { it.user === user && which(it) }.forEach {
            StubAccount.byAccess.remove(it.access)
            StubAccount.byRefresh.remove(it.refresh)
        }
    }

    private fun contact() = JSONObject().put("wechat", "gardero-kefu").put("email", "support@vendor.example")

    /** One row per bucket: its stored bytes against its limit; 80% and more is a warning. */
    private fun usage(user: StubAccount.User): JSONObject {
        val stored = cloud[user.id].orEmpty()
        var used = 0L
        val rows = JSONArray()
        buckets.forEach { bucket ->
            val text = stored[bucket.key]
            val size = text?.toByteArray()?.size?.toLong() ?: 0L
            used += size
            val limit = bucket.limitMiB * 1048576L
            rows.put(
                JSONObject().put("bucket", bucket.key).put("label", bucket.label)
                    .put("detail", if (text == null) "云端没有副本" else "已同步 ${items(text)} 项")
                    .put("amount", "${bytes(size)} / ${bucket.limitMiB} MB").put("size", size).put("limit", bucket.limitMiB)
                    .put("warning", size * 5 >= limit * 4)
            )
        }
        return JSONObject().put("total", "共用 ${bytes(used)}，上限 ${buckets.sumOf { it.limitMiB }} MB").put("rows", rows)
    }

    /** The number of items in a stored bucket: the length of its "items" array, else 1. */
    private fun items(text: String) = JSONObject(text).optJSONArray("items")?.length() ?: 1

    private fun bytes(size: Long) = if (size < 1024) "$size B" else String.format(Locale.ROOT, "%.1f KB", size / 1024.0)

    private fun export(user: StubAccount.User): JSONObject {
        val sync = JSONObject()
        cloud[user.id].orEmpty().forEach { (key, text) -> sync.put(key, JSONObject(text)) }
        val orders = JSONArray()
        StubAccount.orders.values.filter { it.user === user }.forEach {
            orders.put(JSONObject().put("id", it.id).put("sku", it.product.sku).put("state", it.state))
        }
        return JSONObject().put("user", JSONObject().put("id", user.id).put("phone", user.phone).put("display_name", user.displayName))
            .put("sync", sync).put("orders", orders).put("support_requests", JSONArray(requests[user.id].orEmpty()))
            .put("exported_at", now())
    }

    /** A request needs 10 to 4000 characters, a contact and consent; it is kept as an open ticket. */
    private fun support(user: StubAccount.User, body: JSONObject): StubReply {
        val message = body.optString("message").trim()
        return when {
            message.length !in 10..4000 -> StubReply.error(400, "message_length")
            body.optString("contact").isBlank() -> StubReply.error(400, "contact_required")
            !body.optBoolean("consent") -> StubReply.error(400, "consent_required")
            else -> {
                val list = requests.getOrPut(user.id) { CopyOnWriteArrayList() }
                val ticket = JSONObject(body.toString()).put("id", "t${list.size + 1}").put("state", "open").put("created_at", now())
                list += ticket
                StubReply.ok(JSONObject().put("ticket", ticket))
            }
        }
    }
}
