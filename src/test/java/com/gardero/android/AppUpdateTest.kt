/*
 * The app update through MainActivity against the stub update host: the offer at start, "later"
 * and its snooze, manual checks from the about dialog, download to ready, the install intents,
 * and downloads that fail verification and are retried.
 */
package com.gardero.android

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import com.gardero.android.stubs.StubServer
import com.gardero.android.stubs.StubUpdate
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /** Outside the activity rule: the stub has a newer release before the app starts and checks. */
    @get:Rule(order = 0)
    val stub = object : ExternalResource() {
        override fun before() { StubServer.start(); StubUpdate.newer = true }
        override fun after() { StubUpdate.newer = false; StubUpdate.corrupt = false; AppUpdate.phase = AppUpdate.Phase.Idle }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Runs the app (main looper, Compose, the IO threads) until [text] shows. */
    private fun waitFor(text: String) {
        repeat(300) {
            if (shown(text)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.waitForIdle()
            Thread.sleep(10)
        }
        fail("\"$text\" never showed")
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
        rule.waitForIdle()
    }

    /** From the menu page: the about dialog's manual check. */
    private fun checkFromAbout() {
        // To the menu's end, where its rows clear the navigation bar.
        rule.onAllNodes(hasScrollAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5_000f) }
        tap("关于")
        tap("检查更新")
    }

    @Test
    fun offerLaterAndManualChecks() {
        waitFor("发现新版本")
        assertEquals(true, shown("当前 ${BuildConfig.VERSION_NAME} → 新版 ${StubUpdate.version}（1.5 MB）"))
        tap("稍后")
        // Started again within a day, the app's own check stays quiet about the declined version.
        rule.activityRule.scenario.recreate()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); rule.waitForIdle(); Thread.sleep(50) }
        assertEquals(false, shown("发现新版本"))
        tap("收起图表")
        tap("菜单")
        checkFromAbout()
        waitFor("发现新版本")
        tap("稍后")
        StubUpdate.newer = false
        checkFromAbout()
        waitFor("已是最新版本（${BuildConfig.VERSION_NAME}）")
    }

    @Test
    fun downloadAndInstall() {
        StubUpdate.signInstalledApp(rule.activity)
        waitFor("立即更新")
        tap("立即更新")
        waitFor("下载完成")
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
        waitFor("立即更新")
        tap("立即更新")
        waitFor("下载的文件校验不通过，请重新下载。")
        // The right file, but the installed app was signed with another certificate.
        StubUpdate.corrupt = false
        tap("重试")
        waitFor("签名不同")
        StubUpdate.signInstalledApp(rule.activity)
        tap("重试")
        waitFor("下载完成")
    }
}
