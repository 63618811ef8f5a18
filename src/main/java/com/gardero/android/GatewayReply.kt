/*
 * Models a gateway response as a status, raw body bytes and headers. The factories encode a
 * JSONObject as UTF-8 and tag it application/json.
 */
package com.gardero.android

import org.json.JSONObject

/** The gateway's reply: HTTP-like status, raw body bytes and headers. */
public class GatewayReply(
    public val status: Int,
    public val body: ByteArray,
    public val headers: Map<String, String>,
) {
    /**
     * Both factories set only a lowercase content-type header. Error goes through json, so its
     * body is UTF-8 too.
     */
    public companion object {
        /** A JSON reply. */
        public fun json(status: Int, value: JSONObject): GatewayReply = GatewayReply(
            status,
            value.toString().toByteArray(Charsets.UTF_8),
            mapOf("content-type" to "application/json"),
        )

        /** An error reply: status + `{"detail":{"error":CODE}}`. */
        public fun error(status: Int, code: String): GatewayReply =
            json(status, JSONObject().put("detail", JSONObject().put("error", code)))
    }
}
