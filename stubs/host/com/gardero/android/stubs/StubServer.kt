/*
 * Stands in for the app's upstream HTTPS servers: the account service (api.vendor.example, see
 * StubAccount), the data service's logos (data.vendor.example) and the market service
 * (stream.vendorchat.example under /app-market), both in StubMarket, and the update host
 * (api.updates.example, see StubUpdate).
 * One JDK HttpsServer on 127.0.0.1 serves them all by the Host header; stubs/hosts points the names
 * here and the build's trust store holds the certificate. State lives in memory for the JVM.
 * System properties: stub.port (default 443) and stub.keystore (default target/stub-tls/stub.p12,
 * PKCS12, password "changeit", key alias "stub").
 */
package com.gardero.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** One request as a host sees it: decoded [path] and [query]; [body] is `{}` when none was sent. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val bearer: String?,
    val body: JSONObject,
)

/** A JSON reply; a null [body] sends none (204). A [file] reply sends those bytes instead. */
class StubReply(val status: Int, val body: JSONObject?, val file: ByteArray? = null) {
    companion object {
        fun ok(body: JSONObject) = StubReply(200, body)
        fun file(bytes: ByteArray) = StubReply(200, null, bytes)

        /** The error shape AppGateway and PaymentClient read: `{"detail":{"error":code}}`. */
        fun error(status: Int, code: String) =
            StubReply(status, JSONObject().put("detail", JSONObject().put("error", code)))
    }
}

object StubServer {
    const val ACCOUNT_HOST = "api.vendor.example"
    const val DATA_HOST = "data.vendor.example"
    const val MARKET_HOST = "stream.vendorchat.example"
    const val UPDATE_HOST = "api.updates.example"
    private var server: HttpsServer? = null

    internal val password = "changeit".toCharArray()

    /** The stub's key and certificate, made by the build: the server's TLS and the update APK's signature. */
    internal val keys: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stub.keystore", "target/stub-tls/stub.p12")).inputStream().use { load(it, password) }
        }
    }

    /**
     * Starts the server once per JVM. The property "stub.running" also stops a second copy of this
     * class (another Robolectric sandbox's class loader) from binding the port again. Where another
     * run's server already holds the port, that one answers.
     */
    @Synchronized
    fun start() {
        if (server != null || System.getProperty("stub.running") != null) return
        // The first provider's TLS: under Robolectric that is Conscrypt, which SunJSSE cannot run beside.
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val port = System.getProperty("stub.port", "443").toInt()
        try {
            server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
                createContext("/") { serve(it) }
                start()
            }
        } catch (e: BindException) {
            System.err.println("stub server: port busy (${e.message}); the one running answers")
        }
        System.setProperty("stub.running", "true")
        StubUpdate.apk // the update APK is built now, not on the first download
        StubMarket.logos // and so are the logos
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val reply = try {
                route(exchange)
            } catch (_: JSONException) {
                StubReply.error(400, "invalid_request")
            } catch (e: Exception) {
                StubReply.error(500, e.toString())
            }
            val bytes = reply.file ?: reply.body?.toString()?.toByteArray()
            if (reply.body != null) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes?.size?.toLong() ?: -1L)
            bytes?.let { exchange.responseBody.write(it) }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): StubReply {
        val raw = exchange.requestBody.readBytes()
        val uri = exchange.requestURI
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val request = StubRequest(
            exchange.requestMethod, uri.path.orEmpty(), query, bearer,
            if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)),
        )
        return when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
            ACCOUNT_HOST -> StubAccountPanel.handle(request) ?: StubAccount.handle(request)
            DATA_HOST -> StubMarket.data(request)
            MARKET_HOST -> StubMarket.handle(request)
            UPDATE_HOST -> StubUpdate.handle(request)
            else -> null
        } ?: StubReply.error(404, "not_found")
    }
}
