/*
 * Stands in for the signature check of Android's package parser under Robolectric:
 * PackageManager.getPackageArchiveInfo with GET_SIGNATURES or GET_SIGNING_CERTIFICATES gives null
 * there, since the v1 JAR verifier needs native zip code. This shadow lets Robolectric parse the
 * APK without the signature flags and then reads the signers from the file itself: the JDK's
 * JarFile checks every entry against the signature block, and an entry that is unsigned, altered
 * or signed by other signers than the rest makes the archive unreadable (null), as on a device.
 */
package com.gardero.android.stubs

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.GET_SIGNATURES
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowApkSigners : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val wanted = flags and (GET_SIGNATURES or GET_SIGNING_CERTIFICATES)
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and wanted.inv()) ?: return null
        if (wanted == 0) return info
        val signers = try { signers(archiveFilePath) } catch (_: Exception) { null } ?: return null
        if (flags and GET_SIGNATURES != 0) info.signatures = signers
        if (flags and GET_SIGNING_CERTIFICATES != 0) info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signers) }
        return info
    }

    /** The certificates that signed every entry alike; null when any entry is unsigned or they differ. */
    private fun signers(path: String): Array<Signature>? = JarFile(path, true).use { jar ->
        val all = jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
            // Reading to the end makes JarFile compare the digest; a mismatch throws.
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners?.map { it.signerCertPath.certificates[0].encoded.toList() }?.toSet()
        }
        all.firstOrNull()?.takeIf { first -> first.isNotEmpty() && all.all { it == first } }
            ?.map { Signature(it.toByteArray()) }?.toTypedArray()
    }
}
