/*
 * Stands in for the account service at api.vendor.example: mobile-app sign-up and sign-in by phone
 * and password, token refresh and logout, the signed account info, and the membership shelf and
 * orders. Users, tokens and orders live in memory. Sign-up accepts only the fixed verification code
 * [StubAccount.CODE] (no SMS here). Billing never completes: orders stay "pending"; a test may set
 * an order's state itself.
 */
package com.gardero.android.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object StubAccount {
    /** The one verification code sign-up accepts, as if it had come by SMS. */
    const val CODE = "246810"
    const val ACCESS_SECONDS = 900L
    const val REFRESH_SECONDS = 30L * 24 * 3600

    /** [password] and [displayName] change through StubAccountPanel (reset, change, rename). */
    class User(val id: String, val phone: String, var password: String, var displayName: String)

    /** One sign-in; the refresh token replaces both tokens. Expiries are epoch seconds. */
    class Session(val user: User, val access: String, val refresh: String, val accessExpiresAt: Long, val refreshExpiresAt: Long)

    class Product(val sku: String, val title: String, val cents: Int, val days: Int)

    /** [state] stays "pending" unless a test sets it (e.g. to "paid"). */
    class Order(val id: String, val user: User, val requestId: String, val product: Product, val qrExpiresAt: Long) {
        @Volatile var state = "pending"
    }

    val products = listOf(
        Product("month", "月度会员", 1800, 30),
        Product("year", "年度会员", 16800, 365),
        Product("permanent", "永久会员", 39800, 0),
    )

    /** Users by phone, sessions by access and by refresh token, orders by id; tests may edit them. */
    val users = ConcurrentHashMap<String, User>()
    val byAccess = ConcurrentHashMap<String, Session>()
    val byRefresh = ConcurrentHashMap<String, Session>()
    val orders = ConcurrentHashMap<String, Order>()
    private val ids = AtomicInteger()

    private fun now() = System.currentTimeMillis() / 1000

    /** The session whose access token signs [request], while that token is known and unexpired. */
    fun signedSession(request: StubRequest) = request.bearer?.let { byAccess[it] }?.takeIf { it.accessExpiresAt > now() }

    fun handle(request: StubRequest): StubReply? {
        val path = request.path
        if (request.method == "POST") when (path) {
            "/account/mobile-app/register" -> return register(request.body)
            "/account/mobile-app/login" -> return login(request.body)
            "/account/refresh" -> return refresh(request.body)
        }
        // The cashier page the payment_url opens: it shows the order, which never gets paid here.
        if (request.method == "GET" && path.startsWith("/account/payments/pay/")) return orders[path.substringAfterLast('/')]?.let(::order)
        if (!path.startsWith("/account/")) return null
        // Everything else is signed: an unknown, revoked or expired access token gets 401.
        val session = signedSession(request) ?: return StubReply.error(401, "invalid_access_token")
        val user = session.user
        return when {
            request.method == "POST" && path == "/account/logout" -> {
                byAccess.remove(session.access)
                byRefresh.remove(session.refresh)
                StubReply.ok(JSONObject().put("s", "ok"))
            }
            request.method == "GET" && path == "/account/me" -> StubReply.ok(
                JSONObject().put(
                    "user", JSONObject().put("id", user.id).put("display_name", user.displayName)
                        .put("phone", user.phone).put("membership", membership(user))
                )
            )
            request.method == "GET" && path == "/account/payments/products" -> {
                val permanent = paid(user).any { it.days == 0 }
                val shelf = JSONArray()
                products.forEach {
                    shelf.put(
                        JSONObject().put("sku", it.sku).put("title", it.title).put("amount_cents", it.cents)
                            .put("duration_days", it.days).put("available", !(permanent && it.days == 0))
                    )
                }
                StubReply.ok(JSONObject().put("products", shelf).put("already_permanent", permanent))
            }
            request.method == "POST" && path == "/account/payments/orders" -> createOrder(user, request.body)
            request.method == "GET" && path.startsWith("/account/payments/orders/") ->
                orders[path.substringAfterLast('/')]?.takeIf { it.user === user }?.let(::order)
                    ?: StubReply.error(404, "order_not_found")
            else -> null
        }
    }

    private fun register(body: JSONObject): StubReply {
        val phone = body.optString("phone")
        val password = body.optString("password")
        when {
            phone.isEmpty() || password.isEmpty() -> return StubReply.error(400, "invalid_request")
            body.optString("code") != CODE -> return StubReply.error(400, "invalid_code")
            !body.optBoolean("consent") -> return StubReply.error(400, "consent_required")
        }
        val user = User("u" + ids.incrementAndGet(), phone, password, body.optString("display_name").ifEmpty { phone.takeLast(4) })
        if (users.putIfAbsent(phone, user) != null) return StubReply.error(409, "phone_registered")
        return issue(user)
    }

    /** An unknown phone and a wrong password give the same 401. */
    private fun login(body: JSONObject): StubReply {
        val user = users[body.optString("phone")]?.takeIf { it.password == body.optString("password") }
            ?: return StubReply.error(401, "invalid_credentials")
        return issue(user)
    }

    /** A refresh token works once: it and its access token are revoked and a new pair issued. */
    private fun refresh(body: JSONObject): StubReply {
        val used = byRefresh.remove(body.optString("refresh_token"))?.takeIf { it.refreshExpiresAt > now() }
            ?: return StubReply.error(401, "invalid_refresh_token")
        byAccess.remove(used.access)
        return issue(used.user)
    }

    private fun issue(user: User): StubReply {
        val now = now()
        val session = Session(user, UUID.randomUUID().toString(), UUID.randomUUID().toString(), now + ACCESS_SECONDS, now + REFRESH_SECONDS)
        byAccess[session.access] = session
        byRefresh[session.refresh] = session
        return StubReply.ok(
            JSONObject().put("s", "ok").put("session_mode", "mobile_app")
                .put("user", JSONObject().put("id", user.id).put("display_name", user.displayName))
                .put("access_token", session.access).put("access_expires_in", ACCESS_SECONDS)
                .put("refresh_token", session.refresh).put("refresh_expires_at", session.refreshExpiresAt)
        )
    }

    private fun paid(user: User) = orders.values.filter { it.user === user && it.state == "paid" }.map { it.product }

    /** The title of the user's longest paid plan (permanent, 0 days, first), or "" for none. */
    private fun membership(user: User): String =
        paid(user).let { plans -> plans.find { it.days == 0 } ?: plans.maxByOrNull { it.days } }?.title.orEmpty()

    /** The same request id from the same user gives back its first order, as a resent request after a restart expects. */
    private fun createOrder(user: User, body: JSONObject): StubReply {
        val product = products.find { it.sku == body.optString("sku") } ?: return StubReply.error(400, "unknown_sku")
        val requestId = body.optString("request_id").ifEmpty { return StubReply.error(400, "invalid_request") }
        if (product.days == 0 && paid(user).any { it.days == 0 }) return StubReply.error(409, "already_permanent")
        val order = synchronized(orders) {
            orders.values.find { it.user === user && it.requestId == requestId }
                ?: Order("o" + ids.incrementAndGet(), user, requestId, product, now() + 900).also { orders[it.id] = it }
        }
        return order(order)
    }

    private fun order(order: Order) = StubReply.ok(
        JSONObject().put(
            "order", JSONObject().put("id", order.id).put("sku", order.product.sku).put("title", order.product.title)
                .put("amount_cents", order.product.cents).put("state", order.state)
                .put("payment_url", "https://${StubServer.ACCOUNT_HOST}/account/payments/pay/${order.id}")
                .put("qr_expires_at", order.qrExpiresAt).put("error", JSONObject.NULL)
        )
    )
}
