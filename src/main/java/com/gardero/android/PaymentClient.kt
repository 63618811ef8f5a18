/*
 * Wraps the account service's payment endpoints. Every request goes through call, which sends JSON
 * through the session gateway and parses the reply. A non-2xx status or an unparseable body
 * becomes a Failure that carries an error code. catalog, create and refresh build on call, and
 * create and refresh pass the reply to order, which maps its "order" object into an Order.
 */
package com.gardero.android

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * The membership API on the ACCOUNT service, called through the session's
 * gateway with the bearer token attached.
 */
internal class PaymentClient(private val session: TradingSession) {

    /**
     * code holds the server's error string, or null when none was found, and also becomes the
     * exception message.
     */
    class Failure(val code: String?) : Exception(code)

    /** One signed ACCOUNT call; AccountAuth makes its calls through it too. */
    internal suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val resolved = session.gateway.handle(
            route = AppServices.Route.Upstream(AppServices.Service.ACCOUNT, path, null, true),
            method = method,
            headers = mapOf("content-type" to "application/json", "accept" to "application/json"),
            body = body?.toString()?.toByteArray(),
        )
        // An unparseable body is treated like an error reply.
        val reply = try {
            JSONObject(String(resolved.body, Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        /**
         * A 2xx status with an unparseable body still falls through to the throw, so a returned
         * value is always a parsed object.
         */
        if (resolved.status in 200..299 && reply != null) return reply
        val detail = reply?.opt("detail") as? JSONObject
        /**
         * The code is picked in order: detail.error, then the top-level error, then
         * account_login_required for a 401. For example, a 500 with {"error":"x"} throws
         * Failure("x"), and a 500 with no usable body throws Failure(null).
         */
        throw Failure(
            detail?.optString("error")?.takeIf { it.isNotEmpty() && it != "null" }
                ?: reply?.optString("error")?.takeIf { it.isNotEmpty() && it != "null" }
                ?: if (resolved.status == 401) "account_login_required" else null
        )
    }

    /** The offer shelf, and whether the account already holds the permanent plan. */
    suspend fun catalog(): Catalog {
        val reply = call("GET", "/account/payments/products")
        // Non-object entries are skipped, and offers with an empty sku or a price of zero or less
        // are dropped. A missing products array gives an empty list, and available defaults to
        // true when it is absent.
        val offers = reply.optJSONArray("products")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                val p = array.optJSONObject(i) ?: return@mapNotNull null
                Offer(
                    sku = p.optString("sku"),
                    title = p.optString("title"),
                    cents = p.optInt("amount_cents"),
                    days = p.optInt("duration_days"),
                    available = p.optBoolean("available", true),
                )
            }
        }.orEmpty().filter { it.sku.isNotEmpty() && it.cents > 0 }
        // A missing already_permanent reads as false.
        return Catalog(offers, reply.optBoolean("already_permanent"))
    }

    /** Submit an order for [sku] under the given [requestId]. */
    suspend fun create(sku: String, requestId: String): Order {
        val body = JSONObject()
            .put("sku", sku)
            .put("request_id", requestId)
            .put("payment_mode", "mobile")
        return order(call("POST", "/account/payments/orders", body))
    }

    /** Reload the order's state from the server. */
    suspend fun refresh(id: String): Order =
        order(call("GET", "/account/payments/orders/${Uri.encode(id)}"))

    /**
     * A reply without an order object throws Failure(null). An empty payment_url or error, or the
     * text "null" that optString returns for a JSON null, becomes a Kotlin null. A missing
     * qr_expires_at reads as 0.
     */
    private fun order(o: JSONObject): Order {
        val p = o.optJSONObject("order") ?: throw Failure(null)
        return Order(
            id = p.optString("id"),
            sku = p.optString("sku"),
            title = p.optString("title"),
            cents = p.optInt("amount_cents"),
            state = p.optString("state"),
            paymentUrl = p.optString("payment_url").takeIf { it.isNotEmpty() && it != "null" },
            expiresAt = p.optLong("qr_expires_at"),
            error = p.optString("error").takeIf { it.isNotEmpty() && it != "null" },
        )
    }
}
