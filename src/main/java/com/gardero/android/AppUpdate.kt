/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the app cache, verifies
 * it and hands it to the system installer. A single observable phase ties the steps together.
 * check moves it from Idle to Offer or Ready, download moves Offer or a retryable Failed through
 * Downloading to Ready or Failed, and install acts only in Ready. A declined version is stored in
 * SharedPreferences as a code plus a timestamp, and check reads it back. Network and file work
 * runs on Dispatchers.IO, and progress updates are written to phase from there.
 */
package com.gardero.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Trade Flow's in-app updater: check, download, verify, install.
 *
 * A downloaded APK is only offered for install when:
 *
 *   • it came over HTTPS
 *   • its bytes match the published SHA-256 and size
 *   • it parses, carries our package name, and is signed by the certificate
 *     pinned in the manifest
 *   • it shares a signing certificate with the app currently installed, so it
 *     can be installed over the running app without uninstalling
 */
object AppUpdate {

    /** What the manifest points at. */
    data class Release(
        val version: String,
        val code: Int,
        val minCode: Int,
        val url: String,
        val sha256: String,        // hex, lowercase
        val size: Long,
        val cert: String,          // SHA-256 of the signing cert, hex lowercase, no colons
        val notes: String,
    ) {
        val required get() = BuildConfig.VERSION_CODE < minCode
    }

    /**
     * Each phase after Idle carries its Release, so later steps read the release from phase
     * instead of fetching the manifest again.
     */
    sealed interface Phase {
        data object Idle : Phase
        /** A release exists and this build can reach it. */
        data class Offer(val release: Release) : Phase
        /**
         * done and total are byte counts. total comes from Content-Length when the server sends a
         * positive one, and otherwise from the manifest size.
         */
        data class Downloading(val release: Release, val done: Long, val total: Long) : Phase
        /** Verified and ready to install. */
        data class Ready(val release: Release, val file: File) : Phase
        /** Reason + which release it concerned, so the download can be retried. */
        data class Failed(val release: Release?, val message: String) : Phase
    }

    /**
     * Compose state, so UI reading it recomposes on every assignment. Only code in this module can
     * assign it.
     */
    var phase: Phase by mutableStateOf<Phase>(Phase.Idle)
        internal set

    // ── check ─────────────────────────────────────────────────────────────

    /**
     * Fetch and evaluate the manifest. A failure on the app-open path stays
     * invisible ([manual] = false): only an explicit check reports every
     * outcome. Returns whether an install prompt is actionable. A 204 means
     * there is no newer release.
     *
     * "稍后" records the declining VERSION with a timestamp: within
     * [SNOOZE_MS] the same version stays silent, and a NEWER version ignores
     * the snooze entirely.
     */
    suspend fun check(context: Context, manual: Boolean): Boolean {
        // A running download is left alone, and it still counts as an actionable prompt.
        if (phase is Phase.Downloading) return true
        // Network, HTTP-status and JSON errors all end here. An automatic check leaves the current
        // phase as it was.
        val release = try { fetch() } catch (e: Exception) {
            if (manual) phase = Phase.Failed(null, "检查更新失败，请检查网络后再试。")
            return false
        }
        if (release == null) {
            // fetch returns null both for a 204 and for a manifest that parse rejects, so both
            // read as already up to date.
            phase = if (manual) Phase.Failed(null, "已是最新版本（${BuildConfig.VERSION_NAME}）。") else Phase.Idle
            return false
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The snooze matches only the exact code. With code 7 snoozed, a manifest offering 8 gives
        // false at once. The defaults of 0 never match, because parse only returns codes above this build's.
        val isSnoozed = prefs.getInt("snoozed_code", 0) == release.code &&
            System.currentTimeMillis() - prefs.getLong("snoozed_at", 0) < SNOOZE_MS
        // Manual checks and required releases ignore the snooze.
        if (!manual && !release.required && isSnoozed) return false
        // The file for this exact version may already be in the cache from an
        // earlier download; reuse it if it still passes verified().
        val already = withContext(Dispatchers.IO) {
            // verified reads and hashes the whole file, so this runs on the IO dispatcher.
            target(context, release).takeIf { it.isFile && verified(context, it, release) == null }
        }
        phase = if (already != null) Phase.Ready(release, already) else Phase.Offer(release)
        return true
    }

    /** Decline THIS version; [SNOOZE_MS] from now it falls silent. A required
     *  version cannot be declined. */
    fun later(context: Context) {
        // Only Offer and Ready carry a release that can be declined. From any other phase this
        // just returns to Idle.
        val release = (phase as? Phase.Offer)?.release ?: (phase as? Phase.Ready)?.release
        // For a required release the phase stays unchanged, so the prompt remains.
        if (release?.required == true) return
        if (release != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("snoozed_code", release.code)
                .putLong("snoozed_at", System.currentTimeMillis())
                .apply()
        }
        phase = Phase.Idle
    }

    /** Dismiss a Failed banner. Offer/Ready have no dismissal — "later" is
     *  as far as a user goes. */
    fun dismiss() {
        if (phase is Phase.Failed) phase = Phase.Idle
    }

    /**
     * Throws through error() on any status other than 200 or 204, and check turns that into a
     * failure.
     */
    private suspend fun fetch(): Release? = withContext(Dispatchers.IO) {
        val conn = URL(MANIFEST).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Accept", "application/json")
        try {
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> parse(
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() }),
                )
                HttpURLConnection.HTTP_NO_CONTENT -> null
                else -> error("update manifest ${conn.responseCode}")
            }
        } finally {
            // Runs even when reading or parsing throws, so the connection is always released.
            conn.disconnect()
        }
    }

    /** [current] defaults to this build's version code. */
    fun parse(o: JSONObject, current: Int = BuildConfig.VERSION_CODE): Release? {
        // A missing version_code reads as 0, which is never above current, so the manifest is
        // rejected.
        val code = o.optInt("version_code", 0)
        // read without throwing: the manifest is a remote document of unknown shape
        val url = o.optString("url")
        // Lowercased because sha256() produces lowercase hex and verified compares the two as
        // plain strings.
        val sha256 = o.optString("sha256").lowercase(Locale.ROOT)
        val cert = normalizeHex(o.optString("signature"))
        // A manifest whose version_code is NOT NEWER than this build is treated
        // exactly like no manifest at all. Otherwise only https URLs and
        // well-formed digests are accepted.
        if (code <= current) return null
        // 64 hex characters is a 32-byte SHA-256. normalizeHex has already turned a
        // colon-separated fingerprint of 95 characters into 64.
        if (!url.startsWith("https://") || sha256.length != 64 || cert.length != 64) return null
        // min_version_code is clamped to code. With code 9 and min 12, minCode becomes 9 and
        // required is true, since 6 < 9. A size_bytes of 0 means unknown, and verified then skips
        // the length check.
        return Release(
            version = o.optString("version", code.toString()),
            code = code,
            minCode = o.optInt("min_version_code", 0).coerceAtMost(code),
            url = url,
            sha256 = sha256,
            size = o.optLong("size_bytes", 0),
            cert = cert,
            notes = o.optString("notes"),
        )
    }

    /**
     * Strips only colons and spaces. For example "AB:cd ef" becomes "abcdef".
     */
    fun normalizeHex(text: String): String =
        text.replace(":", "").replace(" ", "").trim().lowercase(Locale.ROOT)

    // ── download ──────────────────────────────────────────────────────────

    internal fun target(context: Context, release: Release): File =
        File(File(context.cacheDir, "updates"), "trade-flow-${release.code}.apk")

    suspend fun download(context: Context) {
        // Failed(null, …) from check carries no release, so it cannot be retried here. Every phase
        // other than Offer or Failed returns without doing anything.
        val release = (phase as? Phase.Offer)?.release ?: (phase as? Phase.Failed)?.release ?: return
        val file = target(context, release)
        // Progress starts from the manifest size until the response reports its own length.
        phase = Phase.Downloading(release, 0, release.size)

        // Every failure lands in a phase as a message instead of escaping.
        val failure: String? = withContext(Dispatchers.IO) {
            try {
                // Clear everything else in the updates directory, including
                // leftover ".part" files and other versions' downloads.
                file.parentFile?.listFiles()?.forEach { if (it != file) it.delete() }
                file.parentFile?.mkdirs()
                // Bytes go to a ".part" file first, so the target name only ever holds a finished
                // transfer that check may reuse.
                val part = File(file.path + ".part")
                val conn = URL(release.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                try {
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        "下载失败（${conn.responseCode}），请稍后再试。"
                    } else {
                        // contentLengthLong is -1 when the length is unknown, and that falls back
                        // to the manifest size.
                        val total = conn.contentLengthLong.takeIf { it > 0 } ?: release.size
                        var done = 0L
                        var lastEmit = 0L
                        conn.inputStream.use { input ->
                            part.outputStream().use { out ->
                                val buf = ByteArray(65_536)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    // Progress is published only after more than 256 KiB. With 64
                                    // KiB reads, the first update comes after the fifth full read,
                                    // at 327,680 bytes.
                                    if (done - lastEmit > 256 * 1024) {
                                        lastEmit = done
                                        phase = Phase.Downloading(release, done, total)
                                    }
                                }
                            }
                        }
                        // renameTo reports failure with a false return value rather than an
                        // exception, hence the explicit message.
                        if (!part.renameTo(file)) {
                            "下载失败，请稍后再试。"
                        } else {
                            // The download is untrusted input until verified.
                            verified(context, file, release)?.also { file.delete() }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                "下载中断，请检查网络后再试。"
            }
        }
        // A null failure means the file passed verified and is ready to install.
        phase = failure?.let { Phase.Failed(release, it) } ?: Phase.Ready(release, file)
    }

    /** null = trusted; otherwise the reason to show. */
    internal fun verified(context: Context, file: File, release: Release): String? {
        // The cheap checks run first: the length, then the full hash, and only then parsing the
        // APK and comparing certificates.
        if (release.size > 0 && file.length() != release.size) return "下载的文件不完整，请重新下载。"
        if (sha256(file) != release.sha256) return "下载的文件校验不通过，请重新下载。"
        val pm = context.packageManager
        val flag = signingFlag()
        // getPackageArchiveInfo gives null when the file does not parse as an APK.
        val archive = archiveInfo(context, file) ?: return "下载的安装包无法读取，请重新下载。"
        if (archive.packageName != context.packageName) return "下载的安装包不是 Trade Flow，已丢弃。"
        val signers = certificates(archive)
        // The manifest's signature must equal the SHA-256 of one of the archive's certificate
        // encodings.
        if (release.cert !in signers) return "安装包签名与发布信息不一致，已丢弃。"
        // The APK is installed over this app in place, so it must share a
        // signing certificate with the installed app.
        val installed = pm.getPackageInfo(context.packageName, flag)
        val installedSigners = certificates(installed)
        // Any shared digest is enough. Because the signing history is included, a build signed
        // with a rotated key still matches.
        if (installedSigners.none { it in signers }) {
            return "这台手机上装的是测试版，签名不同，不能直接更新。请卸载后重新安装新版。"
        }
        return null
    }

    // ── install ───────────────────────────────────────────────────────────

    fun install(context: Context) {
        // Does nothing unless a verified file is Ready.
        val file = (phase as? Phase.Ready)?.file ?: return
        // 未知来源 is a per-app grant; send the user to the settings page first.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return
        }
        // The read grant travels on the intent so the installer can open the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    // ── helpers ───────────────────────────────────────────────────────────

    private fun sha256(file: File): String {
        // Streams the file in 64 KiB chunks, so the APK is never held in memory whole.
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65_536)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // "%02x" formats a Byte as unsigned, so -1 becomes "ff". The result is always 64 lowercase
        // characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * API 28 added GET_SIGNING_CERTIFICATES. Older releases only support GET_SIGNATURES.
     */
    private fun signingFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * The legacy flag is OR-ed in so the signatures array is filled alongside signingInfo.
     */
    @Suppress("DEPRECATION")
    private fun archiveInfo(context: Context, file: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(file.path, signingFlag() or PackageManager.GET_SIGNATURES)

    // SHA-256 digests of every certificate known for the package: the signing
    // lineage (or all signers, when there are several) plus the legacy
    // signatures array.
    private fun certificates(info: PackageInfo): Set<String> {
        // signingInfo exists only on API 28 and above. Below that, only the legacy signatures
        // array contributes.
        val si: SigningInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        val fromSigningInfo: Array<Signature> = when {
            si == null -> arrayOf()
            // Several signers means apkContentsSigners applies. A single signer yields its
            // history, which includes rotated keys.
            si.hasMultipleSigners() -> si.apkContentsSigners ?: arrayOf()
            else -> si.signingCertificateHistory ?: arrayOf()
        }
        @Suppress("DEPRECATION")
        val signers = fromSigningInfo + (info.signatures ?: arrayOf())
        // Each certificate's bytes are hashed the same way as the manifest's signature. The Set
        // removes duplicates that appear in both sources.
        return signers.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /** How long a declined VERSION stays silent. */
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000

    /**
     * SharedPreferences file holding snoozed_code and snoozed_at.
     */
    private const val PREFS = "app_update"

    /** Where the release manifest is published. */
    private const val MANIFEST = "https://api.updates.example/app/update/android/latest"
}
