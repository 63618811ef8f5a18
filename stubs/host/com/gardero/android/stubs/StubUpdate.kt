/*
 * Stands in for the app's update host api.updates.example (served by StubServer):
 * `GET /app/update/android/latest` gives the release manifest, or 204 unless [newer] is on, and
 * `GET /app/update/android/<file>.apk` the APK. The APK is built here once, with the JDK: a zip
 * with a binary AndroidManifest.xml for this package one version above BuildConfig, a payload,
 * and a v1 JAR signature block made by the JDK's JarSigner with the stub's own key
 * (stub.keystore, alias "stub"). The manifest's size_bytes, sha256 and signature (SHA-256 of the
 * signing certificate) are computed from that file. While [corrupt] is on the file is served with
 * some bytes flipped, as a damaged download. [signInstalledApp] is the host's part: it gives the
 * installed app, in Robolectric's package manager, the same signing certificate.
 */
package com.gardero.android.stubs

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.gardero.android.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import jdk.security.jarsigner.JarSigner
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object StubUpdate {
    /**
     * On: the manifest offers the APK. Off (204, nothing newer) unless turned on, so that tests of
     * other parts start without an offer; the launcher turns it on unless -Dstub.update=none.
     */
    @Volatile var newer = false
    /** On: the APK is served with bytes flipped (same size, other digest). */
    @Volatile var corrupt = false

    val code = BuildConfig.VERSION_CODE + 1
    val version = BuildConfig.VERSION_NAME.substringBeforeLast('.') + "." +
        (BuildConfig.VERSION_NAME.substringAfterLast('.').toInt() + 1)
    private val file = "gardero-$code.apk"
    val certificate = StubServer.keys.getCertificate("stub") as X509Certificate
    val apk: ByteArray = sign(unsigned())

    fun handle(request: StubRequest): StubReply? {
        if (request.method != "GET") return null
        return when (request.path) {
            "/app/update/android/latest" -> if (!newer) StubReply(204, null) else StubReply.ok(
                JSONObject().put("version_code", code).put("version", version)
                    .put("min_version_code", 0).put("url", "https://${StubServer.UPDATE_HOST}/app/update/android/$file")
                    .put("sha256", hex(apk)).put("size_bytes", apk.size).put("signature", hex(certificate.encoded))
                    .put("notes", "版本 $version：图表加载更快，修复了自选列表排序的问题。"),
            )
            "/app/update/android/$file" -> StubReply.file(
                if (!corrupt) apk else apk.copyOf().also { for (i in it.size / 2 until it.size / 2 + 64) it[i] = (it[i] + 1).toByte() },
            )
            else -> null
        }
    }

    /** Gives the installed app the stub's signing certificate, as if this key had signed it. */
    fun signInstalledApp(context: Context) {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        val signature = Signature(certificate.encoded)
        info.signatures = arrayOf(signature)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
    }

    private fun hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The zip before signing: the manifest and 1.5 MiB of payload standing in for code and resources. */
    private fun unsigned(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(manifest(BuildConfig.APPLICATION_ID, code, version))
            zip.putNextEntry(ZipEntry("assets/payload.bin"))
            zip.write(ByteArray(3 shl 19).also { Random(code.toLong()).nextBytes(it) })
        }
        return out.toByteArray()
    }

    /** Adds META-INF/MANIFEST.MF, STUB.SF and the signature block, as `jarsigner` would. */
    private fun sign(zip: ByteArray): ByteArray {
        val temp = File.createTempFile("stub-update", ".zip").apply { deleteOnExit(); writeBytes(zip) }
        val path = CertificateFactory.getInstance("X.509").generateCertPath(StubServer.keys.getCertificateChain("stub").toList())
        val signer = JarSigner.Builder(StubServer.keys.getKey("stub", StubServer.password) as PrivateKey, path).signerName("STUB").build()
        val out = ByteArrayOutputStream()
        ZipFile(temp).use { signer.sign(it, out) }
        temp.delete()
        return out.toByteArray()
    }

    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /** One chunk of Android's binary XML: type, header size, total size, then the rest. */
    private fun chunk(type: Int, headerSize: Int, rest: ByteArray) =
        le(8) { putShort(type.toShort()); putShort(headerSize.toShort()); putInt(8 + rest.size) } + rest

    /**
     * `<manifest package versionCode versionName><application hasCode="false"/></manifest>` in the
     * compiled form aapt writes: a UTF-16 string pool, the resource ids of the attribute names
     * (the first pool entries), and the namespace and element nodes.
     */
    private fun manifest(pkg: String, code: Int, name: String): ByteArray {
        val ns = "http://schemas.android.com/apk/res/android"
        val strings = listOf("hasCode", "versionCode", "versionName", "android", ns, "manifest", "package", "application", pkg, name)
        val ids = intArrayOf(0x0101000c, 0x0101021b, 0x0101021c)
        val data = strings.map { s -> le(4 + 2 * s.length) { putShort(s.length.toShort()); s.forEach { putChar(it) } } }
        var offset = 0
        val pool = le(20 + 4 * strings.size) {
            putInt(strings.size); putInt(0); putInt(0); putInt(28 + 4 * strings.size); putInt(0)
            data.forEach { putInt(offset); offset += it.size }
        } + data.reduce(ByteArray::plus) + ByteArray((4 - offset % 4) % 4)
        val index = strings::indexOf
        // An attribute: namespace, name, raw string value, then the typed value (size 8, type, data).
        fun ByteBuffer.attr(name: String, type: Int, value: Int, android: Boolean = true) {
            putInt(if (android) index(ns) else -1); putInt(index(name)); putInt(if (type == 3) value else -1)
            putShort(8); put(0); put(type.toByte()); putInt(value)
        }
        fun node(type: Int, a: Int, b: Int, more: ByteBuffer.() -> Unit = {}, extra: Int = 0) =
            chunk(type, 16, le(16 + extra) { putInt(1); putInt(-1); putInt(a); putInt(b); more() })
        fun start(name: String, count: Int, attrs: ByteBuffer.() -> Unit) = node(0x0102, -1, index(name), {
            putShort(20); putShort(20); putShort(count.toShort()); putShort(0); putShort(0); putShort(0); attrs()
        }, 12 + 20 * count)
        val prefix = index("android")
        val nodes = node(0x0100, prefix, index(ns)) +
            start("manifest", 3) {
                attr("package", 3, index(pkg), android = false)
                attr("versionCode", 0x10, code)
                attr("versionName", 3, index(name))
            } +
            start("application", 1) { attr("hasCode", 0x12, 0) } +
            node(0x0103, -1, index("application")) + node(0x0103, -1, index("manifest")) + node(0x0101, prefix, index(ns))
        return chunk(0x0003, 8, chunk(0x0001, 28, pool) + chunk(0x0180, 8, le(4 * ids.size) { ids.forEach(::putInt) }) + nodes)
    }
}
