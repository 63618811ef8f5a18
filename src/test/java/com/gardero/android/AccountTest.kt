/*
 * The account area's jobs, one test each, through MainActivity with the stand-in chart page and the
 * HTTPS stub server: the account sheet (register, log in, reset), the account panel and its pages,
 * membership and the privacy policy, and the harmless mistakes their forms check for.
 */
package com.gardero.android

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.gardero.android.stubs.AccountPageModel
import com.gardero.android.stubs.StandInPage
import com.gardero.android.stubs.StubAccount
import com.gardero.android.stubs.StubAccountPanel
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test drives MainActivity through ScreenRule: `rule.ready` waits for the page, and sheets
 * open either from a page message or through `session.openAccountScreen`. Fields are found by the
 * label text they carry, `tap` presses the last node showing a text, and `rule.until` waits on
 * page or session state. Results are checked both on screen and in the stub server's shared maps
 * (`StubAccount.users` and `orders`, `StubAccountPanel.cloud`, `requests` and `deleted`), which
 * the tests also seed. `signIn` has to come before any panel page that needs an account; the
 * privacy test uses the signed-out panel instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AccountTest {
    @get:Rule
    val rule = screenRule()

    /**
     * "139" plus the last eight digits of `nanoTime` makes an eleven-digit number, for example
     * nanoTime 123456789012345 gives 13989012345. JUnit builds a new instance for each test, so
     * each test registers its own user in the process-wide `StubAccount.users` map.
     */
    private val phone = "139" + System.nanoTime().toString().takeLast(8)
    /**
     * This is read again on each access, so it shows what the stub now holds, such as a changed
     * password or name. `getValue` throws if this phone was never registered.
     */
    private val user get() = StubAccount.users.getValue(phone)

    private fun tap(text: String) {
        // The last match is taken because a label can appear twice. The logout and cloud-delete
        // steps tap the same text twice: first the panel row, then the confirming button that
        // opens with the same label.
        rule.onAllNodesWithText(text).onLast().performClick()
        rule.pass()
    }
    /**
     * This returns a Boolean instead of asserting, so a missing back arrow can be tested for
     * without failing.
     */
    private fun described(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * `performTextReplacement` replaces the whole field, so typing into the same label again
     * overwrites the earlier value.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * A missing clip becomes the string "null" through `toString`, so the equality check fails
     * rather than the call throwing.
     */
    private fun clip() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    /** The account sheet's [screen], as the page's accountOpen or a panel row opens it. */
    private fun sheet(screen: AccountScreen) {
        rule.runOnUiThread { rule.session.openAccountScreen(screen) }
        rule.pass()
    }

    /** Signs in through the login sheet; a new phone is registered on the account stub first. */
    private fun signIn(password: String = "pw123456") {
        rule.ready()
        // `putIfAbsent` leaves an already registered user as it is. The stub id is "t" followed by
        // the phone.
        StubAccount.users.putIfAbsent(phone, StubAccount.User("t$phone", phone, password, "Ann"))
        sheet(AccountScreen.LOGIN)
        type("手机号", phone)
        type("密码", password)
        tap("登录")
        // Both conditions are needed: the page must report the sign-in and the sheet must have
        // closed.
        rule.until { rule.page.signedIn && !rule.session.accountSheetVisible }
    }

    private fun panel() {
        rule.runOnUiThread { rule.session.accountPanelVisible = true }
        // This waits for either the signed-in row or the signed-out register row, so it works
        // whether or not a user is signed in.
        rule.until { rule.shown("用户 ID") || rule.shown("注册账号") }
    }

    @Test
    fun registerChecksTheCodeThenSignsIn() {
        rule.ready()
        // The register sheet is opened here the way the page would open it, by posting
        // `accountOpen` with action register.
        rule.runOnUiThread { rule.page.post("accountOpen", JSONObject().put("action", "register")) }
        rule.pass()
        type("手机号", phone)
        // A wrong code is entered first so the error text is seen, before the stub's real `CODE`
        // is typed.
        type("验证码", "111111")
        type("密码", "pw123456")
        // The consent tick is set before registering.
        tap("我已阅读并同意隐私政策")
        tap("注册")
        rule.until { rule.shown("验证码不正确") }
        type("验证码", StubAccount.CODE)
        tap("注册")
        rule.until { rule.page.signedIn && !rule.session.accountSheetVisible }
        assertEquals(user.id, rule.page.profile)
    }

    @Test
    fun logOutThenLogInAgainAfterAWrongPassword() {
        signIn()
        panel()
        tap("退出登录")
        // The second tap confirms. The wait needs both the page signed out and a logout message
        // received by the page.
        tap("退出登录")
        rule.until { !rule.page.signedIn && rule.page.received.any { it.optString("action") == "logout" } }
        sheet(AccountScreen.LOGIN)
        type("手机号", phone)
        // The wrong password must show the mismatch message; the form stays usable for the retry
        // that follows.
        type("密码", "wrong-pass")
        tap("登录")
        rule.until { rule.shown("手机号或密码不正确") }
        type("密码", "pw123456")
        tap("登录")
        rule.until { rule.page.signedIn }
    }

    @Test
    fun resetThePasswordWithTheCode() {
        signIn()
        // The session logs out directly, so the reset flow starts from a signed-out page.
        rule.runOnUiThread { rule.session.logout() }
        rule.until { !rule.page.signedIn }
        sheet(AccountScreen.LOGIN)
        tap("忘记密码")
        type("手机号", phone)
        type("验证码", StubAccount.CODE)
        type("新密码", "fresh-pass-1")
        tap("重设并登录")
        rule.until { rule.page.signedIn && !rule.session.accountSheetVisible }
        // The stub stores the reset password, which proves the new one reached the server.
        assertEquals("fresh-pass-1", user.password)
    }

    @Test
    fun panelShowsTheAccountAndCopiesTheUserId() {
        signIn()
        panel()
        // The phone is masked as its first three digits, four stars and its last four, for example
        // 13989012345 shows as 139****2345.
        listOf("Ann", "免费版", phone.take(3) + "****" + phone.takeLast(4), "已开启").forEach { assertTrue(it, rule.shown(it)) }
        tap("用户 ID")
        assertEquals(user.id, clip())
        assertTrue(rule.shown("用户 ID 已复制"))
    }

    @Test
    fun renameRefusesAnEmptyName() {
        signIn()
        panel()
        tap("用户名")
        // A name of only spaces keeps Save disabled.
        type("昵称", "  ")
        rule.onNodeWithText("保存").assertIsNotEnabled()
        type("昵称", "Bob")
        tap("保存")
        rule.until { rule.shown("昵称已更新") }
        // The new name is checked in the stub's user record.
        assertEquals("Bob", user.displayName)
        tap("好")
        rule.until { rule.shown("Bob") }
        tap("用户名")
        // A 36-character name is sent, and the refusal comes back as a dialog that "好" dismisses.
        type("昵称", "B".repeat(36))
        tap("保存")
        rule.until { rule.shown("这个昵称不能使用") }
        tap("好")
        // The menu's account row shows the new name.
        rule.runOnUiThread { rule.session.accountPanelVisible = false }
        rule.onNodeWithContentDescription("收起图表").performClick()
        tap("菜单")
        rule.until { rule.shown("Bob") }
    }

    @Test
    fun changePasswordChecksTheConfirmationThenTheNewOneSignsIn() {
        signIn()
        panel()
        tap("修改密码")
        type("当前密码", "pw123456")
        type("新密码", "new-pass-2")
        type("确认新密码", "new-pass-3")
        // The mismatch notice appears while typing, before any tap, and the action button (the
        // last node with the same label as the title) is disabled.
        assertTrue(rule.shown("两次输入的新密码不一致"))
        rule.onAllNodesWithText("修改密码").onLast().assertIsNotEnabled()
        type("确认新密码", "new-pass-2")
        tap("修改密码")
        rule.until { rule.shown("密码已修改") }
        // `call` returns a pair whose first item is the HTTP status. A 200 from a direct login
        // with the new password confirms the change on the server.
        assertEquals(200, rule.page.call("/__app__/auth/login", "POST", JSONObject().put("phone", phone).put("password", "new-pass-2")).first)
    }

    @Test
    fun syncUsageShowsTheUploadedCopyAndRefreshes() {
        signIn()
        panel()
        tap("云同步状态与容量")
        rule.until { rule.shown("共用") }
        assertTrue(rule.shown("已同步 1 项") && rule.shown("图表布局") && rule.shown("用量正常"))
        tap("刷新")
        // Two `sync-usage` requests means one from opening the page plus one from Refresh.
        rule.until { rule.page.received.count { it.optString("value").contains("sync-usage") } == 2 && rule.shown("共用") }
    }

    @Test
    fun exportSharesTheAccountFile() {
        // FileProvider keeps its roots per authority for the process; an earlier test's cache dir is gone.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        signIn()
        panel()
        tap("导出账号数据")
        // This waits for either outcome: a started chooser, or the failure notice.
        rule.until { shadowOf(rule.activity).peekNextStartedActivity() != null || rule.shown("导出文件没有保存成功") }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        // The chooser carries the `ACTION_SEND` intent in `EXTRA_INTENT`, and that intent carries
        // the shared file URI in `EXTRA_STREAM`.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is looked up in the cache `exports` folder by the URI's last path segment.
        val text = File(rule.activity.cacheDir, "exports/" + uri.lastPathSegment).readText()
        assertEquals(phone, JSONObject(text).getJSONObject("user").getString("phone"))
    }

    @Test
    fun deleteSyncDataAfterConfirming() {
        signIn()
        // Signing in leaves a cloud record for this user, so the deletion below has something to
        // remove.
        assertNotNull(StubAccountPanel.cloud[user.id])
        panel()
        tap("删除云同步数据")
        tap("删除云同步数据")
        rule.until { rule.shown("云同步数据已删除") }
        assertEquals(null, StubAccountPanel.cloud[user.id])
    }

    @Test
    fun privacyPolicyOpensTheBundledPageAndGoesBack() {
        rule.ready()
        panel()
        tap("隐私政策")
        rule.until { described("返回") }
        fun webViews(view: View): List<WebView> =
            if (view is WebView) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()
        // This walks the view tree for WebViews; the policy is the one that is not the session's
        // main WebView. `single` fails if there is none or more than one.
        val policy = webViews(rule.activity.window.decorView).single { it !== rule.session.webView }
        assertEquals("https://app-host.example/ios/privacy.html", StandInPage.of(policy).url)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.pass()
        // Back closes the policy and leaves the signed-out panel showing.
        assertTrue(!described("返回") && rule.shown("注册账号"))
    }

    @Test
    fun supportCopiesAContactAndTogglesSmoothness() {
        signIn()
        panel()
        tap("客服与反馈")
        rule.until { rule.shown("微信客服") }
        tap("微信客服")
        assertEquals("gardero-kefu", clip())
        tap("流畅度统计")
        rule.until { rule.shown("已关闭流畅度统计") }
        // The switch is read from the page's account model, with a new default model if none was
        // stored.
        assertEquals(false, rule.page.model("account") { AccountPageModel() }.smoothness)
        tap("好")
        rule.back()
        tap("客服与反馈")
        // After reopening the support page, the switch is still off.
        rule.onNodeWithText("流畅度统计").assertIsOff()
        // Feedback and the ticket status open in the page's own dialog.
        listOf("提交反馈 / 我的反馈", "工单状态").forEach {
            tap(it)
            // Each of these opens the page's web dialog and hides the panel, so the panel is
            // reopened after going back.
            rule.until { rule.session.webDialogOpen && !rule.session.accountPanelVisible }
            rule.back()
            panel()
            tap("客服与反馈")
        }
    }

    @Test
    fun supportRequestNeedsTenCharactersThenIsSent() {
        signIn()
        panel()
        tap("客服与反馈")
        tap("工单")
        type("例如：升级 Pro 后画面没有刷新，重启残影仍显示 Basic。", "太慢")
        // Two characters show the at-least-ten-characters hint.
        assertTrue(rule.shown("请至少写 10 个字以上"))
        type("例如：升级 Pro 后画面没有刷新，重启残影仍显示 Basic。", "切换周期后图表要等很久才刷新。")
        type("邮箱", "ann@example.com")
        tap("我同意只由客服回复")
        tap("发送到网页和电脑端")
        rule.until { rule.shown("已发送") }
        // The stub holds exactly one request for this user, carrying the typed email as its
        // contact.
        assertEquals("ann@example.com", StubAccountPanel.requests.getValue(user.id).single().getString("contact"))
    }

    /** The refresh button shows its label again once the order has been read. */
    private fun refreshed() = rule.onAllNodesWithText("刷新订单状态").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun membershipOrderStaysUnpaidUntilATestPaysIt() {
        signIn()
        panel()
        tap("会员")
        rule.until { rule.shown("年度会员") }
        tap("年度会员")
        tap("开通年度会员")
        rule.until { rule.shown("待支付") }
        tap("刷新订单状态")
        // `refreshed()` confirms the read has finished before checking that the order is still
        // pending.
        rule.until { refreshed() && rule.shown("待支付") }
        val order = StubAccount.orders.values.single { it.user === user }
        // `PendingOrder` keeps the unpaid order on the device for this user.
        assertNotNull(PendingOrder.read(rule.activity, user.id))
        // Only a test sets an order paid; the page then forgets the pending order.
        order.state = "paid"
        // This waits for the refresh button to be ready again before tapping it.
        rule.until { refreshed() }
        tap("刷新订单状态")
        rule.until { rule.shown("已支付") && PendingOrder.read(rule.activity, user.id) == null }
    }

    @Test
    fun deleteAccountNeedsThePasswordAndTheTick() {
        signIn()
        panel()
        tap("注销账号")
        type("当前密码或人机确认", "pw123456")
        // The password alone is not enough: the hint asks for the tick first.
        assertTrue(rule.shown("请先阅读并勾选确认"))
        tap("我已理解此申请的影响")
        tap("申请注销")
        rule.until { !rule.page.signedIn && !rule.session.accountPanelVisible }
        // The stub records the phone as deleted, and the page ends signed out with the panel
        // closed.
        assertTrue(phone in StubAccountPanel.deleted && rule.shown("注销申请已提交"))
    }
}
