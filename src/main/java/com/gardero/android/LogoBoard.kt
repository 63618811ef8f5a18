/*
 * Resolves and loads the symbol logos the screen shows. A symbol asked for through image() joins
 * one batched "logos" request to the page, sent through request, which refuses while the page is
 * not ready; the page answers with logo URLs and the list of every symbol it looked up. Each URL
 * is downloaded once into an observable image and kept in the cache directory, so later starts
 * skip the download; downloads that failed are retried when the network returns. Everything runs
 * on the session's main scope, only the file and network work moves to the IO dispatcher.
 */
package com.gardero.android

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LogoBoard(context: Context, private val scope: CoroutineScope) {
    /** Sends symbols to the page; false when it cannot take them yet, and they stay queued. */
    var request: (List<String>) -> Boolean = { false }
    private val cacheDir = File(context.cacheDir, "logos")
    private val urls = mutableMapOf<String, String>()
    private val images = mutableStateMapOf<String, ImageBitmap>()
    /** Symbols the page looked up, with or without a logo; they are not asked again. */
    private val probed = mutableSetOf<String>()
    /** Asked for by the screen, not yet sent. */
    private val wanted = linkedSetOf<String>()
    /** Sent to the current document, not yet answered. */
    private val asked = mutableSetOf<String>()
    /** Symbols whose download failed; networkRecovered retries them. */
    private val failed = mutableSetOf<String>()
    private var flushJob: Job? = null

    /**
     * The symbol's logo once loaded, observable from Compose. Unknown symbols are collected for
     * 100 ms and then asked for in one request.
     */
    fun image(symbol: String): ImageBitmap? {
        images[symbol]?.let { return it }
        if (symbol !in probed && symbol !in asked && wanted.add(symbol) && flushJob?.isActive != true) {
            flushJob = scope.launch {
                delay(100)
                flush()
            }
        }
        return null
    }

    /** Sends the queued symbols; they stay queued when request refuses them. */
    fun flush() {
        if (wanted.isEmpty()) return
        val symbols = wanted.toList()
        if (!request(symbols)) return
        asked += symbols
        wanted.clear()
    }

    /** A new document never saw the open requests, so their symbols go back to the queue. */
    fun documentChanged() {
        wanted += asked
        asked.clear()
    }

    /** Stores the page's answer and loads each new or changed logo. */
    fun received(items: Map<String, String>, probedSymbols: List<String>) {
        probed += probedSymbols
        probed += items.keys
        asked -= probed
        items.forEach { (symbol, url) ->
            if (urls[symbol] != url || symbol in failed) {
                urls[symbol] = url
                load(symbol, url)
            }
        }
    }

    /** Retries the failed downloads and sends what waited for the page. */
    fun networkRecovered() {
        failed.toList().forEach { symbol -> urls[symbol]?.let { load(symbol, it) } }
        flush()
    }

    private fun load(symbol: String, url: String) {
        failed -= symbol
        scope.launch {
            val image = withContext(Dispatchers.IO) { read(url) }
            // A later answer may have changed the symbol's URL meanwhile; the older load is dropped.
            if (urls[symbol] != url) return@launch
            if (image != null) images[symbol] = image else failed += symbol
        }
    }

    /** The cached file when present, otherwise a download that is cached on success. */
    private fun read(url: String): ImageBitmap? = try {
        val file = File(cacheDir, sha256(url))
        val bytes = if (file.isFile) file.readBytes() else download(url)?.also {
            cacheDir.mkdirs()
            file.writeBytes(it)
        }
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    } catch (_: Exception) {
        null
    }

    private fun download(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != 200) null else connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
