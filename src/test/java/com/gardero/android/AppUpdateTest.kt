/*
 * The app update through MainActivity against the stub update host: the offer at start, "later"
 * and its snooze, manual checks from the about dialog, download to ready, the install intents,
 * and downloads that fail verification and are retried.
 */
package com.gardero.android

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gardero.android.stubs.StubUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AppUpdateTest {
    // The stub has a newer release before the app starts and checks.
    @get:Rule
    val rule = run { StubUpdate.newer = true; screenRule() }

    @After
    fun reset() {
        StubUpdate.newer = false
        StubUpdate.corrupt = false
        AppUpdate.phase = AppUpdate.Phase.Idle
    }

    private fun tap(text: String) { rule.onNodeWithText(text).performClick(); rule.pass() }

    /** From the menu page: the about dialog's manual check. */
    private fun checkFromAbout() { tap("关于"); tap("检查更新") }

    @Test
    fun offerLaterAndManualChecks() {
        rule.waitForText("发现新版本", substring = true)
        assertEquals(true, rule.shown("当前 ${BuildConfig.VERSION_NAME} → 新版 ${StubUpdate.version}（1.5 MB）"))
        tap("稍后")
        // Started again within a day, the app's own check stays quiet about the declined version.
        rule.activityRule.scenario.recreate()
        repeat(20) { rule.pass(100); Thread.sleep(50) }
        assertFalse(rule.shown("发现新版本"))
        rule.onNodeWithContentDescription("收起图表").performClick()
        tap("菜单")
        checkFromAbout()
        rule.waitForText("发现新版本", substring = true)
        tap("稍后")
        StubUpdate.newer = false
        checkFromAbout()
        rule.waitForText("已是最新版本（${BuildConfig.VERSION_NAME}）", substring = true)
    }

    @Test
    fun downloadAndInstall() {
        StubUpdate.signInstalledApp(rule.activity)
        rule.waitForText("立即更新", substring = true)
        tap("立即更新")
        rule.waitForText("下载完成", substring = true)
        // Without the unknown-sources grant, install opens that setting; with it, the installer.
        tap("安装")
        val settings = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${rule.activity.packageName}", settings.dataString)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        tap("安装")
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://${rule.activity.packageName}.exports/updates/trade-flow-${StubUpdate.code}.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun downloadsFailingVerificationOfferRetry() {
        StubUpdate.corrupt = true
        rule.waitForText("立即更新", substring = true)
        tap("立即更新")
        rule.waitForText("下载的文件校验不通过，请重新下载。", substring = true)
        // The right file, but the installed app was signed with another certificate.
        StubUpdate.corrupt = false
        tap("重试")
        rule.waitForText("签名不同", substring = true)
        StubUpdate.signInstalledApp(rule.activity)
        tap("重试")
        rule.waitForText("下载完成", substring = true)
    }
}
