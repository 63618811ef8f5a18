/*
 * Builds the account screen as a full-screen Compose layer with all of its sub-pages, calling
 * account operations through session.auth. AccountPanel holds the state that the pages share: the
 * loaded AccountPanelState, the current sub-page, a busy marker naming the running operation, and
 * the error, notice and toast strings. The sub-page composables only collect and check input and
 * then call back. AccountPanel runs each request in its own coroutine scope, clears busy
 * afterwards, and reloads the account after every success so the list shows the server's view.
 * SyncUsage is the exception: it loads and refreshes its own usage state on its own.
 */
package com.gardero.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fixed accent colors that ignore the shell theme. Red marks destructive text, and Green marks
 * selected, confirmed or active states in the rows and checkboxes below.
 */
private val Red = Color(0xFFFF3B30)
private val Orange = Color(0xFFFF9500)
private val Green = Color(0xFF34C759)

/**
 * Wraps ShellCard with a HeaderRow whose start action exists only when showBack is true. When it
 * is false, the label, icon and callback are all null, so no back control is built; that is why
 * SyncUsage can pass empty lambdas.
 */
@Composable
private fun AccountPageScaffold(
    title: String,
    colors: ShellColors,
    showBack: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    content: LazyListScope.() -> Unit
) = ShellCard(
    title = title,
    icon = Icons.Filled.AccountCircle,
    primary = colors.primary,
    header = {
        HeaderRow(
            title = title,
            onClose = onClose,
            startActionLabel = if (showBack) "返回" else null,
            startIcon = if (showBack) Icons.AutoMirrored.Filled.ArrowBack else null,
            onStartAction = if (showBack) onBack else null
        )
    },
    content = content
)

/**
 * A full-width row with a centered text button. loading only appends an ellipsis to the label and
 * does not disable the button, so callers must pass enabled themselves. For example, "修改密码" with
 * loading set is shown as "修改密码…" and can still be tapped. destructive overrides color with Red.
 */
@Composable
private fun CenterRow(
    text: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    color: Color,
    destructive: Boolean = false,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        TextButton(enabled = enabled, onClick = onClick) {
            Text(
                text = if (loading) "$text…" else text,
                color = if (destructive) Red else color,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * A tappable navigation row with an icon badge, a title over a subtitle, and a trailing indicator.
 * The three Boolean flags are passed by position at every call site, so their order (active,
 * saving, disabled) matters. disabled only turns off the click and does not change any colors.
 */
@Composable
private fun LinkRow(
    title: String,
    subtitle: String,
    active: Boolean,
    saving: Boolean,
    disabled: Boolean,
    color: Color,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !disabled, onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circular badge behind the icon gets a green tint when active, and otherwise a faint
        // tint of the row color at 8% alpha.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(if (active) Color(0x1A26C281) else color.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, null, tint = if (active) Green else color, modifier = Modifier.size(16.dp))
        }
        // weight(1f) gives the text column all the leftover width, which pushes the trailing
        // chevron or hourglass to the far edge.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = mutedColor, fontSize = 12.sp)
        }
        // saving swaps the chevron for an hourglass so a row can show that its own operation is
        // still running.
        Icon(
            if (saving) Icons.Outlined.HourglassEmpty else Icons.Filled.ChevronRight,
            null,
            tint = mutedColor,
            modifier = Modifier.size(18.dp)
        )
    }
}

/**
 * The account panel. page is null for the main list; any other value replaces the list with that
 * sub-page and puts its title in the top bar. Any call through session.auth that the page starts
 * sets busy, stores a notice on success and then reloads, or stores the message in pageError on
 * failure. busy is cleared after either outcome.
 */
@Composable
fun AccountPanel(
    session: TradingSession,
    close: () -> Unit,
    openFeedback: () -> Unit = {},
    openScreen: (AccountScreen) -> Unit
) {
    val colors = LocalShellColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // account is null before the first load finishes and after a failed load. That null state,
    // together with pageError, chooses the error view over the spinner.
    var account by remember { mutableStateOf<AccountPanelState?>(null) }
    var pageError by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // busy holds a marker string for the running operation, such as "name", "password", "delete",
    // "deleteSync" or a support action. Forms treat any non-null value as "submitting", and rows
    // compare it with their own marker.
    var busy by remember { mutableStateOf<String?>(null) }
    // Dialog and sheet flags are separate from page, so a confirmation or the privacy sheet can
    // open over whatever view is showing.
    var page by remember { mutableStateOf<AccountPage?>(null) }
    var editingName by remember { mutableStateOf(false) }
    var nameDraft by remember { mutableStateOf("") }
    var logoutDialog by remember { mutableStateOf(false) }
    var clearDialog by remember { mutableStateOf(false) }
    var privacyLocation by remember { mutableStateOf<PrivacyPolicyLocation?>(null) }
    // toast is a short confirmation shown at the bottom of the content area; the LaunchedEffect
    // below clears it again.
    var toast by remember { mutableStateOf<String?>(null) }

    // Reloads the account state; on failure the state is cleared and the error is kept for display.
    suspend fun load() {
        pageError = null
        // A placeholder with loading set replaces the previous state before the request. While it
        // is in place, the view branches route it to the waiting view, where the reload button
        // stays disabled until the request returns.
        account = AccountPanelState(loading = true)
        runCatching { session.auth.loadAccount(session.websiteUrl) }
            .onSuccess { account = it }
            .onFailure {
                account = null
                pageError = it.message ?: "账户读取失败。"
            }
    }

    // Puts text on the primary clip and uses the message both as the clip label and as the toast.
    // The anonymous ID row uses it to copy the full user ID while showing only a shortened form.
    fun copy(text: String, message: String) {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText(message, text))
        toast = message
    }

    // Loads on first composition and again whenever page readiness or the signed-in flag changes.
    // A key change cancels a load still running for the old keys, so a late reply cannot overwrite
    // the new state.
    LaunchedEffect(session.pageReady, session.account?.signedIn) {
        load()
    }
    // The copy confirmation disappears on its own after a short delay.
    LaunchedEffect(toast) {
        // The effect restarts only when the toast value changes. Copying the same message twice in
        // a row therefore keeps the first 1.6-second timer instead of extending it.
        if (toast != null) {
            delay(1_600)
            toast = null
        }
    }

    FullScreenLayer(close) {
        // The status bar, navigation bar and IME insets are applied on the outer column, so the
        // top bar and every page stay clear of system bars and the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // Both side slots have the same 56 dp width, so the title stays centered whether or
            // not the back icon is present.
            Row(
                modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.width(56.dp)) {
                    // The back icon appears only on a sub-page and returns to the list, the same
                    // as the BackHandler further down.
                    if (page != null)
                        IconAction(Icons.AutoMirrored.Filled.ArrowBack, "返回") { page = null }
                }
                Text(
                    page?.title ?: "账户",
                    modifier = Modifier.weight(1f),
                    color = colors.primary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Box(modifier = Modifier.width(56.dp), contentAlignment = Alignment.CenterEnd) {
                    IconAction(Icons.Filled.Close, "关闭", onClick = close)
                }
            }
            // This Box takes the height left below the top bar. The toast is drawn last inside it,
            // so it sits on top of whichever view the when chooses.
            Box(modifier = Modifier.weight(1f)) {
            // Copying the state into a local val lets the branches below smart-cast it after the
            // null checks.
            val state = account
            // The branch order sets priority. Sub-pages come first and show whatever the load
            // state is, except MEMBERSHIP, which needs loaded state and otherwise falls through.
            // Then come the load error, the spinner, the signed-in list, the signed-out list, and
            // finally the waiting or failed view.
            when {
                // On success the page returns to the list, shows a notice and reloads. On failure
                // it stays on the form and only sets pageError, which is shown only in the error
                // view when no account state is loaded.
                page == AccountPage.CHANGE_PASSWORD -> ChangePassword(busy) { old, fresh ->
                    scope.launch {
                        busy = "password"
                        runCatching { session.auth.changePassword(session.websiteUrl, old, fresh) }
                            .onSuccess {
                                notice = "密码已修改。"
                                page = null
                                load()
                            }
                            .onFailure { pageError = it.message }
                        busy = null
                    }
                }
                // The delete form reports progress through busy = "delete", and DeleteAccount
                // disables its submit button while busy is set.
                page == AccountPage.DELETE_ACCOUNT -> DeleteAccount(busy) { password ->
                    scope.launch {
                        busy = "delete"
                        runCatching { session.auth.deleteAccount(session.websiteUrl, password) }
                            .onSuccess {
                                notice = "注销申请已提交。"
                                close()
                                load()
                            }
                            .onFailure { pageError = it.message }
                        busy = null
                    }
                }
                // The membership page receives the user ID and membership text from loaded state,
                // plus a callback that reloads the account. If state is null, this branch is
                // skipped even though page stays MEMBERSHIP.
                page == AccountPage.MEMBERSHIP && state != null -> MembershipPage(
                    session,
                    state.userId,
                    state.membershipText
                ) { scope.launch { load() } }
                page == AccountPage.SYNC_USAGE -> SyncUsage(session)
                // Support always renders. When no account is loaded, it gets a default
                // AccountPanelState in place of real values.
                page == AccountPage.SUPPORT -> Support(
                    state = state ?: AccountPanelState(),
                    busy = busy,
                    onCopy = ::copy,
                    onOpenTickets = {
                        close()
                        openFeedback()
                        openSupportTickets(session)
                    },
                    onSubmitComplaint = { action, values ->
                        scope.launch {
                            busy = action
                            runCatching { session.auth.submitSupportRequest(session.websiteUrl, action, values) }
                                .onSuccess {
                                    notice = "已发送。"
                                    load()
                                }
                                .onFailure { pageError = it.message }
                            busy = null
                        }
                    }
                )
                // This error view is reached only when load() has failed, because only that path
                // leaves account null while setting pageError.
                state == null && pageError != null -> Empty(
                    icon = Icons.Outlined.WarningAmber,
                    title = "账户暂时打不开",
                    message = pageError ?: ""
                ) {
                    TextButton(onClick = { scope.launch { load() } }) {
                        Text("重新载入")
                    }
                }
                // Null state with no error means the first load has not yet put its placeholder in
                // place.
                state == null -> Spinner("正在读取账号信息")
                // Signed-in list. Every row here reads from the state snapshot taken above.
                state.signedIn -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                    ) {
                        FormSection(null) {
                            Text(
                                state.title,
                                modifier = Modifier.padding(vertical = 12.dp),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        FormSection(null) {
                            LinkRow("会员信息", state.membershipText, false, false, false, colors.primary, Icons.Filled.WorkspacePremium) {
                                page = AccountPage.MEMBERSHIP
                            }
                        }
                        FormSection("账号信息") {
                            // This row shows an hourglass only while busy is "name", but any
                            // running operation disables it. Tapping copies the current owner text
                            // into the draft before opening the rename dialog.
                            LinkRow("昵称、邮箱或手机", state.accountOwner, false, busy == "name", busy != null, colors.primary, Icons.Filled.Person) {
                                nameDraft = state.accountOwner
                                editingName = true
                            }
                            HorizontalDivider(color = colors.separator)
                            // Shows shortHash of the user ID, while a tap copies the full ID. The
                            // row is disabled when the ID is empty, so an empty value is never
                            // copied.
                            LinkRow("匿名 ID", shortHash(state.userId), false, false, state.userId.isEmpty(), colors.secondaryText, Icons.Filled.Badge) {
                                copy(state.userId, "用户 ID 已复制")
                            }
                            HorizontalDivider(color = colors.separator)
                            // Progress here comes from state.passwordSubmitting, not from busy, so
                            // it follows the loaded account state.
                            CenterRow("修改密码", loading = state.passwordSubmitting, color = colors.primary) {
                                page = AccountPage.CHANGE_PASSWORD
                            }
                        }
                        FormSection(
                            "云同步",
                            "自选、图表布局、指标和警报跟随账号在手机、电脑和网页之间同步。找回历史版本和冲突副本请在电脑版或网页版的“账号与权益”里操作。"
                        ) {
                            LinkRow(
                                "同步用量",
                                state.syncUsageText,
                                false,
                                false,
                                false,
                                colors.primary,
                                Icons.Filled.Storage
                            ) { page = AccountPage.SYNC_USAGE }
                        }
                        FormSection("数据与隐私") {
                            CenterRow("导出我的个人数据", loading = state.exporting, color = colors.primary) {
                                scope.launch { load() }
                            }
                            HorizontalDivider(color = colors.separator)
                            // Disabled when state.canClearWatchlist is false, and shows progress
                            // from state.clearingWatchlist. A tap opens the confirmation dialog,
                            // whose confirm action calls deleteCloudSyncData.
                            LinkRow("清除自选", state.watchlistText, false, state.clearingWatchlist, !state.canClearWatchlist, colors.secondaryText, Icons.Filled.Delete) {
                                clearDialog = true
                            }
                            HorizontalDivider(color = colors.separator)
                            CenterRow("隐私政策", color = colors.primary) {
                                privacyLocation = PrivacyPolicyLocation.SHELL
                            }
                        }
                        FormSection(null) {
                            // The row is marked active, with a green icon, when the account has no
                            // open support ticket.
                            LinkRow("工单反馈", state.supportText, !state.hasOpenSupportTicket, false, false, colors.primary, Icons.Outlined.SupportAgent) {
                                page = AccountPage.SUPPORT
                            }
                        }
                        FormSection(null) {
                            // Logging out only opens a confirmation here; the logout itself
                            // happens in the dialog further down.
                            CenterRow("退出登录", color = colors.primary, destructive = true) {
                                logoutDialog = true
                            }
                        }
                        FormSection(
                            null,
                            "注销后账号立即停用，7 天内可用原手机号和密码撤销。"
                        ) {
                            CenterRow("注销账号", color = colors.primary) {
                                page = AccountPage.DELETE_ACCOUNT
                            }
                        }
                        Spacer(Modifier.height(32.dp))
                    }
                }
                // Signed-out list, shown once loading has finished without failure. Registration,
                // login, password recovery and undoing a deletion are handed to openScreen as
                // separate screens outside this panel.
                !state.loading && !state.failed -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                    ) {
                        FormSection(null) {
                            Text(
                                state.title,
                                modifier = Modifier.padding(vertical = 12.dp),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        FormSection(
                            null,
                            "使用中国大陆手机号注册，登录后自选、图表和警报跟随账号同步。"
                        ) {
                            CenterRow("手机号注册", color = colors.primary) {
                                openScreen(AccountScreen.PHONE_ENTRY)
                            }
                            HorizontalDivider(color = colors.separator)
                            CenterRow("账号登录", color = colors.primary) {
                                openScreen(AccountScreen.AUTH)
                            }
                        }
                        FormSection(
                            null,
                            "注销申请后 7 天内，可在登录页用原手机号和密码撤销。"
                        ) {
                            CenterRow("忘记密码", color = colors.primary) {
                                openScreen(AccountScreen.FORGOT_PASSWORD)
                            }
                            HorizontalDivider(color = colors.separator)
                            CenterRow("撤销账号注销", color = colors.primary) {
                                openScreen(AccountScreen.UNDO_DELETE)
                            }
                        }
                        FormSection(null) {
                            CenterRow("工单反馈", color = colors.primary) {
                                page = AccountPage.SUPPORT
                            }
                            HorizontalDivider(color = colors.separator)
                            CenterRow("隐私政策", color = colors.primary) {
                                privacyLocation = PrivacyPolicyLocation.SHELL
                            }
                        }
                        Spacer(Modifier.height(32.dp))
                    }
                }
                else -> Empty(
                    if (state.failed) Icons.Outlined.WarningAmber else Icons.Filled.AccountCircle,
                    state.title,
                    if (state.failed) "请稍后重试。" else "请稍候。",
                    {
                        // This view covers a state that is still loading or has failed. The reload
                        // button is disabled while loading, so a second request cannot start on
                        // top of the first.
                        TextButton(
                            enabled = !state.loading,
                            onClick = {
                                scope.launch {
                                    load()
                                }
                            }
                        ) {
                            Text("重新载入", color = colors.primary)
                        }
                    }
                )
            }

            // The toast pill is placed at the bottom center of the content Box, 24 dp above the
            // edge.
            toast?.let {
                Text(
                    it,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp)
                        .clip(CircleShape)
                        .background(colors.secondaryBackground)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = colors.primary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            }
        }

        // Enabled only on a sub-page, so on the main list the system back gesture goes to outer
        // handlers instead.
        BackHandler(page != null) { page = null }
        // Rename dialog. Save closes the dialog first, then trims the draft and sends it under the
        // busy marker "name", so the owner row shows an hourglass until the request ends.
        if (editingName) {
            AlertDialog(
                onDismissRequest = { editingName = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            editingName = false
                            scope.launch {
                                busy = "name"
                                runCatching { session.auth.updateDisplayName(session.websiteUrl, nameDraft.trim()) }
                                    .onSuccess {
                                        notice = "昵称已更新。"
                                        load()
                                    }
                                    .onFailure { pageError = it.message }
                                busy = null
                            }
                        }
                    ) {
                        Text("保存")
                    }
                },
                dismissButton = { TextButton(onClick = { editingName = false }) { Text("取消") } },
                title = { Text("修改昵称") },
                text = { AuthField("昵称", nameDraft, { nameDraft = it }, Modifier) }
            )
        }
        // Confirming closes the panel before calling session.logout().
        if (logoutDialog) {
            ConfirmDialog(
                "退出登录？",
                "电脑上的登录不受影响。",
                "退出登录",
                { logoutDialog = false }
            ) {
                logoutDialog = false
                close()
                session.logout()
            }
        }
        // Confirming runs deleteCloudSyncData under the busy marker "deleteSync" and reloads on
        // success so the list reflects the new state.
        if (clearDialog) {
            ConfirmDialog(
                "删除全部云同步数据？",
                "只删除云端副本，本机当前资料保留。",
                "删除云同步数据",
                { clearDialog = false }
            ) {
                clearDialog = false
                scope.launch {
                    busy = "deleteSync"
                    runCatching { session.auth.deleteCloudSyncData(session.websiteUrl) }
                        .onSuccess {
                            notice = "云同步数据已删除。"
                            load()
                        }
                        .onFailure { pageError = it.message }
                    busy = null
                }
            }
        }
        // A shared result dialog that every successful operation uses; dismissing it only clears
        // notice.
        notice?.let { message ->
            AlertDialog(
                onDismissRequest = { notice = null },
                confirmButton = { TextButton(onClick = { notice = null }) { Text("好") } },
                title = { Text("提示") },
                text = { Text(message) }
            )
        }
        // The privacy sheet opens at the chosen location, and returning from it clears
        // privacyLocation to go back to the panel.
        privacyLocation?.let { location ->
            PrivacyPolicySheet(
                session = session,
                initialLocation = location,
                onBackToAccount = { privacyLocation = null }
            )
        }
    }
}

/**
 * Sync usage page. It loads usage when the site URL or current email changes and again on refresh.
 * Figures prefer the detailed usage object, then the account summary, then fixed fallbacks.
 */
@Composable
private fun SyncUsage(session: TradingSession) {
    val colors = LocalShellColors.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf(CloudSyncUsageState()) }
    LaunchedEffect(session.websiteUrl, session.currentEmail) {
        // The loading placeholder is set first, so the status text shows the reading state until
        // loadCloudSyncUsage returns the full state.
        state = CloudSyncUsageState(loading = true)
        state = session.auth.loadCloudSyncUsage(session.websiteUrl)
    }
    // Used bytes come from the detailed usage object, then from the account summary, and are 0
    // when neither is present.
    val bytes = state.usage?.currentBytes ?: state.account?.usedBytes ?: 0.0
    // The limit follows the same order, ending with a fixed fallback byte count, so the percentage
    // always has a divisor.
    val limit = state.usage?.entitlement?.storageLimitBytes ?: state.account?.limitBytes ?: 524_288_000.0
    // A zero or negative limit gives 0% instead of dividing by zero. For example, 400,000,000
    // bytes used of a 500,000,000 limit gives 80.
    val percent = if (limit > 0) bytes / limit * 100 else 0.0
    AccountPageScaffold("同步用量", colors, false, {}, {}) {
        item {
            FormSection {
                Text(
                    when {
                        state.loading -> "读取中"
                        // The thresholds are checked from the top down. For example, 80% misses
                        // the 90 check and matches the 70 check, so it reads as high usage; 95%
                        // reads as nearly full.
                        percent >= 90 -> "空间紧张"
                        percent >= 70 -> "用量偏高"
                        else -> "用量正常"
                    },
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    if (state.loading) "正在读取" else "${shortBytes(bytes)} · ${percent.roundToInt()}%",
                    color = colors.secondary
                )
                Text(
                    "每月备份上限 ${shortBytes(limit)} · ${percentText(percent)}",
                    color = colors.secondary
                )
                // The explanatory line prefers the usage message, then the account storage
                // message, then an error message, and finally a generic reading text.
                Text(
                    state.usage?.message
                        ?: state.account?.storageMessage
                        ?: state.errorMessage
                        ?: "正在读取账户同步用量。",
                    color = colors.secondary
                )
                // The retention line appears only when the entitlement gives a maximum log age.
                // retentionPolicyClamped chooses between the wording for an applied policy and the
                // wording for one still being applied.
                state.usage?.entitlement?.maxLogAgeDays?.let { days ->
                    Text(
                        when {
                            state.usage?.retentionPolicyClamped == true ->
                                "已应用 $days 天同步日志保留策略。"
                            else ->
                                "正在应用 $days 天同步日志保留策略。"
                        }
                    )
                }
                // The note about credential details appears when either forensic log days or
                // retained log count is positive; missing values count as zero.
                if ((state.usage?.forensicLogDays ?: 0) > 0 ||
                    (state.usage?.retainedLogCount ?: 0) > 0
                ) {
                    Text(
                        "凭证详情仅在电脑版或网页版可查看。新凭证永不保存；旧凭证到期自动清理。"
                    )
                }
                // Refresh passes skipCache = true so the server figures are fetched again. The
                // loading placeholder disables the button and marks it as loading until the new
                // state arrives.
                CenterRow(
                    if (state.loading) "刷新中…" else "刷新",
                    !state.loading,
                    state.loading,
                    colors.primary
                ) {
                    scope.launch {
                        state = CloudSyncUsageState(loading = true)
                        state = session.auth.loadCloudSyncUsage(session.websiteUrl, skipCache = true)
                    }
                }
            }
        }
    }
}

/**
 * Builds the tickets address by appending a fixed path to websiteUrl and hands it to the session
 * to open outside the app.
 */
private fun openSupportTickets(session: TradingSession) {
    session.openExternalUrl("${session.websiteUrl}/account/tickets")
}

/**
 * Password change form. Each keystroke clears local and recomputes validationError, whose first
 * failing rule fills the footer and keeps the submit button disabled. The form passes only the
 * current and new password upward, and the panel does the request.
 */
@Composable
private fun ChangePassword(
    busy: String?,
    onSubmit: (String, String) -> Unit
) {
    val colors = LocalShellColors.current
    var old by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var local by remember { mutableStateOf<String?>(null) }
    val submitting = busy != null
    // The rules are checked in order, and the first failure wins. For example, current "x", new
    // "abc12345" and confirm "abc1234" pass the empty and 8-character checks but fail the match,
    // so the mismatch message is shown.
    val validationError = local ?: when {
        old.isEmpty() -> "请输入当前密码。"
        fresh.isEmpty() -> "请输入新密码。"
        fresh.length < 8 -> "新密码至少 8 位。"
        fresh != confirm -> "两次输入的新密码不一致。"
        else -> null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item {
            FormSection {
                AuthField("当前密码", old, { old = it; local = null }, Modifier, true)
            }
            FormSection(
                cardPadding = 0.dp,
                footer = validationError ?: "密码至少 8 位，建议包含字母和数字。"
            ) {
                AuthField("新密码", fresh, { fresh = it; local = null }, Modifier, true)
                AuthField(
                    "确认新密码",
                    confirm,
                    { confirm = it; local = null },
                    Modifier,
                    true
                )
            }
            FormSection {
                // Enabled only when every rule passes and no operation is running. Any non-null
                // busy counts as submitting, even an operation started elsewhere in the panel.
                CenterRow(if (submitting) "提交中…" else "修改密码", validationError == null && !submitting, submitting, colors.primary) {
                    onSubmit(old, fresh)
                }
            }
        }
    }
}

/**
 * Account deletion form. It needs a non-empty password or verification entry and a ticked
 * confirmation before the destructive submit button is enabled, and it passes only the entered
 * text upward.
 */
@Composable
private fun DeleteAccount(
    busy: String?,
    onSubmit: (String) -> Unit
) {
    val colors = LocalShellColors.current
    var password by remember { mutableStateOf("") }
    var confirmed by remember { mutableStateOf(false) }
    var local by remember { mutableStateOf<String?>(null) }
    val submitting = busy != null
    // The empty-field check comes before the checkbox check, so the footer asks for the password
    // first even when the box is unticked.
    val validationError = local ?: when {
        password.isEmpty() -> "请输入当前密码或人机确认。"
        !confirmed -> "请先阅读并勾选确认。"
        else -> null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item {
            FormSection("注销说明") {
                Text("账号立即停用，自选、通知和同步入口随之停止。", color = colors.secondaryText, modifier = Modifier.padding(vertical = 12.dp))
                HorizontalDivider(color = colors.separator)
                Text("原手机号和密码可在残影隐私登录页撤销。7 天后账号停止提供服务。", color = colors.secondaryText, modifier = Modifier.padding(vertical = 12.dp))
                HorizontalDivider(color = colors.separator)
                Text("账号数据仅在残影保留；撤销或彻底脱敏前，发送订单和通知会按法定期限保留。", color = colors.secondaryText, modifier = Modifier.padding(vertical = 12.dp))
            }
            FormSection {
                AuthField("当前密码或人机确认", password, { password = it; local = null }, Modifier, true)
            }
            FormSection(
                cardPadding = 0.dp,
                footer = validationError ?: "密码登录只输入当前密码；手势登录需要人机确认并勾选确认。"
            ) {
                // The whole row toggles the confirmation, with at least 44 dp of height, and
                // clears local like the text field does.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable { confirmed = !confirmed; local = null }
                        .padding(top = 14.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (confirmed) Icons.Outlined.CheckCircle else Icons.Outlined.Circle,
                        contentDescription = null,
                        tint = if (confirmed) Green else mutedColor,
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        "我已理解此申请的影响",
                        modifier = Modifier.weight(1f),
                        color = colors.secondary
                    )
                }
            }
            FormSection {
                // The submit button uses Red both as its color and through the destructive flag,
                // and it follows the same enable rule as the password form.
                CenterRow(if (submitting) "提交中…" else "申请注销", validationError == null && !submitting, submitting, Red, destructive = true) {
                    onSubmit(password)
                }
            }
        }
    }
}

/**
 * Support form. The status tab shows plan and ticket state, and the category, message, contact and
 * consent items are always listed below it. contactError and sendError are recomputed on every
 * composition and gate the send button. A successful check builds a JSON payload for
 * onSubmitComplaint.
 */
@Composable
private fun Support(
    state: AccountPanelState,
    busy: String?,
    onCopy: (String, String) -> Unit,
    onOpenTickets: () -> Unit,
    onSubmitComplaint: (String, JSONObject) -> Unit
) {
    val colors = LocalShellColors.current
    // The first category is preselected, so a category value is always present when sending.
    val categories = listOf("账号和登录", "会员和支付", "自选和通知", "云同步", "画面和体验", "其他问题")
    var tab by remember { mutableStateOf(SupportTab.STATUS) }
    var category by remember { mutableStateOf(categories[0]) }
    var text by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    // Contact channel ids are "email", "phone" and "line"; these ids drive both validation and the
    // label of the contact field.
    var contactChannel by remember { mutableStateOf("email") }
    var contactValue by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    val submitting = busy != null
    val trimmedText = text.trim()
    val trimmedContact = contactValue.trim()
    val contactError = when {
        contactChannel == "email" && !Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+${'$'}""")
            .matches(trimmedContact) -> "请填写有效邮箱。"
        // Phone numbers are checked by digit count after removing everything else. For example,
        // "+1 (555) 010" leaves 7 digits, which is inside 6 to 15.
        contactChannel == "phone" && trimmedContact.replace(Regex("""\D"""), "").length !in 6..15 ->
            "请填写有效手机号。"
        // For the "line" channel, any trimmed text from 1 to 64 characters is accepted.
        contactChannel == "line" && trimmedContact.length !in 1..64 -> "请填写 Line ID。"
        else -> null
    }
    // Send checks run in order: message length, contact, account permission, then consent. The
    // footer shows the first failure.
    val sendError = when {
        // The trimmed message must be 10 to 4000 characters long.
        trimmedText.length !in 10..4000 -> "请至少写 10 个字以上。"
        contactError != null -> contactError
        !state.canChooseContactChannels -> "账号未开启自选回复方式。"
        !consent -> "请先确认由客服直接回复。"
        else -> null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item {
            SegmentedControl(
                tabs = SupportTab.entries,
                selected = tab,
                title = {
                    when (it) {
                        SupportTab.STATUS -> "状态"
                        SupportTab.COMPLAINTS -> "工单"
                    }
                },
                onSelect = { tab = it }
            )
            // The status block appears only on the STATUS tab. The form items below are separate
            // lazy items and are always listed.
            if (tab == SupportTab.STATUS) {
                FormSection {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(state.currentPlanTitle, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(state.currentPlanSubtitle, color = colors.secondary)
                        HorizontalDivider(color = colors.separator, modifier = Modifier.padding(vertical = 8.dp))
                        LinkRow("工单状态", state.supportText, !state.hasOpenSupportTicket, false, false, colors.primary, Icons.Outlined.SupportAgent) {
                            onOpenTickets()
                        }
                        HorizontalDivider(color = colors.separator)
                        Text(
                            "电脑版、网页版和手机登录同一个残影账号后，权益与同步状态会自动更新；这里不需要输入序列号。",
                            color = colors.secondary,
                            modifier = Modifier.padding(vertical = 12.dp)
                        )
                    }
                }
            }
        }
        item {
            FormSection("选择问题类型") {
                categories.forEachIndexed { index, item ->
                    val selected = category == item
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable {
                                // Picking a category also switches from the status tab to the
                                // complaints tab.
                                category = item
                                if (tab == SupportTab.STATUS) tab = SupportTab.COMPLAINTS
                            }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(item, modifier = Modifier.weight(1f), color = colors.primary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                        Icon(
                            if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.Circle,
                            null,
                            tint = if (selected) Green else mutedColor,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // Dividers go between categories only, never after the last one.
                    if (index != categories.lastIndex) HorizontalDivider(color = colors.separator)
                }
            }
        }
        item {
            FormSection("问题内容（必填）") {
                AuthField("例如：升级 Pro 后画面没有刷新，重启残影仍显示 Basic。", text, { text = it }, Modifier, singleLine = false, minLines = 5)
            }
        }
        item {
            FormSection("相关标的或画面（选填）") {
                AuthField("例如 XAU/USD 1 小时，或说明在哪个画面出现", area, { area = it }, Modifier)
            }
        }
        item {
            FormSection("回复方式（必选）") {
                Row(modifier = Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Changing the channel keeps the typed contact value, which is then checked
                    // against the new channel's rule.
                    listOf("email" to "邮箱", "phone" to "手机号", "line" to "Line ID")
                        .forEach { (id, title) ->
                            Text(
                                title,
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .clickable { contactChannel = id }
                                    .background(if (contactChannel == id) colors.primary else colors.groupedBackground)
                                    .border(1.dp, if (contactChannel == id) colors.primary else colors.separator, CircleShape)
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (contactChannel == id) colors.background else colors.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                }
            }
            // The contact error appears in the footer as soon as the rule fails, including while
            // the field is still empty.
            FormSection(cardPadding = 0.dp, footer = contactError) {
                AuthField(
                    when (contactChannel) {
                        "phone" -> "手机号"
                        "line" -> "Line ID"
                        else -> "邮箱"
                    },
                    contactValue,
                    { contactValue = it },
                    Modifier,
                    keyboardType = if (contactChannel == "email") KeyboardType.Email else KeyboardType.Text
                )
            }
        }
        item {
            FormSection(
                cardPadding = 0.dp,
                footer = if (state.canChooseContactChannels) "只由客服回复。" else "当前账号暂不可选择回复方式。"
            ) {
                // Consent can be toggled only when the account allows choosing contact channels.
                // Otherwise the row ignores taps and its text is dimmed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(enabled = state.canChooseContactChannels) { consent = !consent }
                        .padding(top = 14.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (consent) Icons.Outlined.CheckCircle else Icons.Outlined.Circle,
                        null,
                        tint = if (consent) Green else mutedColor,
                        modifier = Modifier.size(20.dp)
                    )
                    Text(
                        "我同意只由客服回复",
                        modifier = Modifier.weight(1f),
                        color = if (state.canChooseContactChannels) colors.secondary else colors.tertiaryText
                    )
                }
            }
        }
        item {
            FormSection(cardPadding = 0.dp, footer = sendError) {
                // The button turns Green only when sending is allowed and nothing is busy;
                // otherwise it is gray and disabled.
                CenterRow(
                    if (submitting) "发送中…" else "发送到网页和电脑端",
                    sendError == null && !submitting,
                    submitting,
                    if (sendError == null && !submitting) Green else Color.Gray
                ) {
                    // sendError is checked again inside the click handler, so a tap can never send
                    // a payload that failed validation.
                    if (sendError == null) {
                        // The payload carries the trimmed message and contact, a fixed "normal"
                        // severity, the consent flag and the channel id. A blank area is replaced
                        // with a default label naming the app's feedback screen.
                        onSubmitComplaint(
                            "email",
                            JSONObject()
                                .put("category", category)
                                .put("severity", "normal")
                                .put("message", trimmedText)
                                .put("area", area.trim().ifBlank { "App · 建议与问题反馈" })
                                .put("channel", contactChannel)
                                .put("contact", trimmedContact)
                                .put("consent", consent)
                        )
                    }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
