/*
 * Builds the account screen as a full-screen Compose layer with all of its sub-pages. AccountPanel
 * holds the state that the pages share: the loaded AccountPanelState, the current sub-page, a busy
 * marker naming the running operation, and the error, notice and toast strings, each in a
 * MutableState holder that the section builders and request helpers beside this file
 * (AccountDetailsSection, AccountPanelDataSection, ChangePassword.kt, ...) read and write. The
 * panel's state comes from the page over the bridge (loadAccountPanel, runAccountPanelAction);
 * rename, deleting the cloud-sync copy and support requests go to the account service through
 * session.auth. The sub-page composables only collect and check input and then call back.
 * SyncUsage loads and refreshes its own usage state on its own.
 */
package com.gardero.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fixed accent colors that ignore the shell theme. Red marks destructive text, and Green marks
 * selected, confirmed or active states in the rows and checkboxes below. Orange is used for sync
 * usage rows at or above 80% usage and for rows flagged as warnings.
 */
internal val Red = Color(0xFFFF3B30)
internal val Orange = Color(0xFFFF9500)
internal val Green = Color(0xFF34C759)

/** The dimmed tint of subtitles, chevrons and unticked boxes: the shell's tertiary text colour. */
private val mutedColor: Color
    @Composable get() = LocalShellColors.current.tertiaryText

/**
 * Wraps ShellCard with a HeaderRow whose start action exists only when showBack is true. When it
 * is false, the label, icon and callback are all null, so no back control is built.
 * PrivacyPolicySheet draws its page with it.
 */
@Composable
internal fun AccountPageScaffold(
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
private fun CenterButtonRow(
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
private fun BadgeLinkRow(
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
 * sub-page and puts its title in the top bar. Any request that the page starts sets busy, stores
 * a notice on success and then reloads, or stores the message in notice on failure. busy is
 * cleared after either outcome.
 */
@Composable
internal fun AccountPanel(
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
    val accountState = remember { mutableStateOf<AccountPanelState?>(null) }
    val account by accountState
    val pageErrorState = remember { mutableStateOf<String?>(null) }
    val pageError by pageErrorState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // busy holds a marker string for the running operation, such as "name", "change-password",
    // "delete-account", "export-account", "deleteSync" or a support request's channel. Forms treat
    // any non-null value as "submitting", and rows compare it with their own marker.
    val busyState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    // Dialog and sheet flags are separate from page, so a confirmation or the privacy sheet can
    // open over whatever view is showing.
    val pageState = remember { mutableStateOf<AccountPage?>(null) }
    var page by pageState
    val editingNameState = remember { mutableStateOf(false) }
    var editingName by editingNameState
    val nameDraftState = remember { mutableStateOf("") }
    var nameDraft by nameDraftState
    val logoutDialogState = remember { mutableStateOf(false) }
    var logoutDialog by logoutDialogState
    val clearDialogState = remember { mutableStateOf(false) }
    var clearDialog by clearDialogState
    val privacyLocationState = remember { mutableStateOf<PrivacyPolicyLocation?>(null) }
    var privacyLocation by privacyLocationState
    // toast is a short confirmation shown at the bottom of the content area; the LaunchedEffect
    // below clears it again.
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState

    // Reloads the account state from the page; a failure keeps a state already shown and sets
    // pageError only when none is (loadAccountPanel).
    suspend fun load() = loadAccountPanel(session, accountState, pageErrorState)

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
            // The back icon appears only on a sub-page and returns to the list, the same as the
            // BackHandler further down.
            HeaderRow(page?.title ?: "账户", close, "返回", if (page != null) Icons.AutoMirrored.Filled.ArrowBack else null) { page = null }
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
                // On success the page returns to the list and shows the page's notice. On failure
                // it stays on the form and the notice tells why (changePassword, ChangePassword.kt).
                page == AccountPage.CHANGE_PASSWORD -> ChangePassword(busy) { old, fresh ->
                    scope.launch {
                        changePassword(old, fresh, session, busyState, noticeState, accountState, pageErrorState, pageState)
                    }
                }
                // The delete form reports progress through busy = "delete-account", and
                // DeleteAccount disables its submit button while busy is set. Success closes the
                // panel (deleteAccount, DeleteAccount.kt), and the page's notice moves to the main
                // screen, where it can still be read.
                page == AccountPage.DELETE_ACCOUNT -> DeleteAccount(busy) { password ->
                    scope.launch {
                        deleteAccount(password, { session.notice = notice; close() }, session, busyState, noticeState, accountState, pageErrorState)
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
                    onCopy = { text, message -> copy(context, toastState, text, message) },
                    onOpenTickets = {
                        // The page shows the tickets itself, once the panel is out of the way.
                        close()
                        session.openSupportTickets()
                    },
                    openFeedback = openFeedback,
                    onRun = { action, values ->
                        scope.launch { runAccountAction(action, values, session, busyState, noticeState, accountState, pageErrorState) }
                    },
                    onSubmitComplaint = { action, values ->
                        scope.launch {
                            busy = action
                            runCatching { session.auth.submitSupportRequest(action, values) }
                                .onSuccess {
                                    notice = "已发送。"
                                    load()
                                }
                                .onFailure { notice = accountServiceError((it as? PaymentClient.Failure)?.code) }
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
                    RetryButton(scope, session, pageErrorState, accountState)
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
                        // The account's title and membership line, then the sections: membership,
                        // account details, sync status, data and privacy, support and logout.
                        HeaderSection(state)
                        FormSection(null) {
                            MembershipSection(state, pageState)
                        }
                        FormSection("账号信息") {
                            AccountDetailsSection(state, context, close, openScreen, busyState, nameDraftState, editingNameState, toastState, pageState)
                        }
                        FormSection(
                            "云同步",
                            "自选、图表布局、指标和警报跟随账号在手机、电脑和网页之间同步。找回历史版本和冲突副本请在电脑版或网页版的“账号与权益”里操作。"
                        ) {
                            AccountPanelSyncStatusSection(colors, state, pageState)(this)
                        }
                        FormSection("数据与隐私") {
                            AccountPanelDataSection(scope, session, context, colors, busyState, noticeState, accountState, pageErrorState, clearDialogState, privacyLocationState)(this)
                        }
                        FormSection(null) {
                            AccountPanelSupportRow(pageState)(this)
                        }
                        FormSection(null) {
                            // Logging out only opens a confirmation here; the logout itself
                            // happens in the dialog further down.
                            AccountPanelLogoutRow(logoutDialogState)(this)
                        }
                        FormSection(
                            null,
                            "注销后账号立即停用，7 天内可用原手机号和密码撤销。"
                        ) {
                            CenterButtonRow("注销账号", color = colors.primary) {
                                page = AccountPage.DELETE_ACCOUNT
                            }
                        }
                        Spacer(Modifier.height(32.dp))
                    }
                }
                // Signed-out list, shown once loading has finished without failure. Registration,
                // login, password recovery and undoing a deletion close the panel and hand the
                // sheet's screen to openScreen (switchTo).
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
                            AccountLoginRegisterRows(close, openScreen)
                        }
                        FormSection(
                            null,
                            "注销申请后 7 天内，可在登录页用原手机号和密码撤销。"
                        ) {
                            CenterButtonRow("忘记密码", color = colors.primary) {
                                switchTo(close, openScreen, AccountScreen.RESET)
                            }
                            HorizontalDivider(color = colors.separator)
                            AccountCancelRow(close, openScreen)
                        }
                        FormSection(null) {
                            AccountSupportRows(colors, scope, session, pageState, privacyLocationState)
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
                        // button reloads the page and then the panel (reloadAccountPanel); it is
                        // disabled while loading, so a second request cannot start on top of the
                        // first.
                        TextButton(
                            enabled = !state.loading,
                            onClick = {
                                scope.launch {
                                    reloadAccountPanel(session, accountState, pageErrorState)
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
        // Rename dialog. Save, enabled only for a name that is not blank, closes the dialog first,
        // then trims the draft and sends it under the busy marker "name", which disables the name
        // row until the request ends.
        if (editingName) {
            FormDialog(
                onDismissRequest = { editingName = false },
                confirmButton = {
                    TextButton(
                        enabled = nameDraft.isNotBlank(),
                        onClick = {
                            editingName = false
                            scope.launch {
                                busy = "name"
                                runCatching { session.auth.updateDisplayName(nameDraft.trim()) }
                                    .onSuccess {
                                        notice = "昵称已更新。"
                                        load()
                                        // The menu's account row shows the page's account, so it is read again.
                                        session.requestAccountInfo { session.foreground }
                                    }
                                    .onFailure { notice = accountServiceError((it as? PaymentClient.Failure)?.code) }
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
                    runCatching { session.auth.deleteCloudSyncData() }
                        .onSuccess {
                            notice = "云同步数据已删除。"
                            load()
                        }
                        .onFailure { notice = accountServiceError((it as? PaymentClient.Failure)?.code) }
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
 * An AlertDialog's layout for a dialog with a text field, drawn inside the panel's layer rather
 * than in a window of its own, so the field stays in the panel's window and the panel's colours
 * apply. A tap on the scrim dismisses it.
 */
@Composable
private fun FormDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    val colors = LocalShellColors.current
    val taps = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.32f)).clickable(taps, null, onClick = onDismissRequest),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(32.dp).clip(RoundedCornerShape(28.dp)).background(colors.background)
                .clickable(taps, null) {}.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ProvideTextStyle(TextStyle(color = colors.primary, fontSize = 20.sp)) { title() }
            text()
            Row(Modifier.align(Alignment.End)) {
                dismissButton()
                confirmButton()
            }
        }
    }
}

/**
 * Sync usage page. It loads usage on first composition and again on refresh or retry
 * (loadSyncUsage, which keeps the last usage after a failed fetch). Figures are the rows' sums:
 * a summary of the used share of the limit, the total, then one row per item, each with an
 * optional progress bar and detail text.
 */
@Composable
private fun SyncUsage(session: TradingSession) {
    val c = LocalShellColors.current
    val scope = rememberCoroutineScope()
    val usageState = remember { mutableStateOf<AccountSyncUsage?>(null) }
    val usage by usageState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var loading by remember { mutableStateOf(false) }
    // Clears error first so the spinner shows while fetching. On failure, usage keeps its previous
    // value and the error is set only when nothing was loaded yet.
    suspend fun load() {
        error = null
        loading = true
        loadSyncUsage(session, usageState, errorState)
        loading = false
    }
    // Keyed on Unit, so the fetch runs once when the panel enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }
    // Copied to a local so the null check smart-casts, which delegated state does not allow.
    val u = usage
    // Loaded data takes priority over an error, so a failed retry after an earlier success keeps
    // showing the old usage.
    when {
        u != null -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // Used bytes and the limit are the rows' sums; a row's limit is given in MiB, its size
            // in bytes.
            val bytes = u.rows.sumOf { it.size }
            val limit = u.rows.sumOf { it.limit * 1048576 }
            // A zero limit gives 0% instead of dividing by zero. For example, 400,000,000
            // bytes used of a 500,000,000 limit gives 80.
            val percent = if (limit > 0) bytes / limit * 100 else 0.0
            FormSection {
                Text(
                    when {
                        loading -> "读取中"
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
                    if (loading) "正在读取" else "${shortBytes(bytes)} · ${percent.roundToInt()}%",
                    color = c.secondary
                )
                Text(
                    "每月备份上限 ${shortBytes(limit)} · ${percentText(percent)}",
                    color = c.secondary
                )
                Text(u.total, color = c.primary, fontSize = 15.sp, modifier = Modifier.padding(vertical = 8.dp))
            }
            FormSection {
                u.rows.forEachIndexed { index, row ->
                    if (index > 0) Divider()
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Row {
                            Text(row.label, color = c.primary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            Text(row.amount, color = c.secondary, fontSize = 14.sp)
                        }
                        // Rows without a fraction show no bar. For example, a fraction of 0.85 is
                        // drawn in orange, while 0.5 uses the accent colour.
                        row.fraction?.let {
                            LinearProgressIndicator(
                                progress = { it.toFloat() },
                                color = if (it >= 0.8) Orange else c.accent,
                                trackColor = c.primary.copy(alpha = 0.1f),
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                            )
                        }
                        Text(
                            row.detail,
                            color = if (row.warning) Orange else c.secondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
            FormSection {
                // The button is disabled and marked as loading until the new usage arrives.
                CenterButtonRow(
                    if (loading) "刷新中" else "刷新",
                    !loading,
                    loading,
                    c.primary
                ) {
                    scope.launch { load() }
                }
            }
        }
        error != null -> Empty(Icons.Outlined.WarningAmber, "读取失败", error ?: "") {
            // Clearing error before launching switches the panel to the spinner at once.
            SmallButton("重试", onClick = { error = null; scope.launch { load() } })
        }
        else -> Spinner("正在读取云同步状态")
    }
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
                CenterButtonRow(if (submitting) "提交中" else "修改密码", validationError == null && !submitting, submitting, colors.primary) {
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
                CenterButtonRow(if (submitting) "提交中" else "申请注销", validationError == null && !submitting, submitting, Red, destructive = true) {
                    onSubmit(password)
                }
            }
        }
    }
}

/** The support page's two tabs: the status with the contacts, and the tickets form. */
internal enum class SupportTab { STATUS, COMPLAINTS }

/**
 * Support form. The status tab shows plan and ticket state and the contact rows and smoothness
 * toggle (SupportContacts in SyncUsageAndSupportContacts.kt, whose actions go to onRun), and the category, message,
 * contact and consent items are always listed below it. contactError and sendError are recomputed
 * on every composition and gate the send button. A successful check builds a JSON payload for
 * onSubmitComplaint.
 */
@Composable
private fun Support(
    state: AccountPanelState,
    busy: String?,
    onCopy: (String, String) -> Unit,
    onOpenTickets: () -> Unit,
    openFeedback: () -> Unit,
    onRun: (String, JSONObject) -> Unit,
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
    // Only a signed-in account can send a request to the account service.
    val canChooseContactChannels = state.signedIn
    // Send checks run in order: message length, contact, account permission, then consent. The
    // footer shows the first failure.
    val sendError = when {
        // The trimmed message must be 10 to 4000 characters long.
        trimmedText.length !in 10..4000 -> "请至少写 10 个字以上。"
        contactError != null -> contactError
        !canChooseContactChannels -> "账号未开启自选回复方式。"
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
                        Text(state.membershipText.ifEmpty { state.title }, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(state.identity, color = colors.secondary)
                        HorizontalDivider(color = colors.separator, modifier = Modifier.padding(vertical = 8.dp))
                        BadgeLinkRow("工单状态", "在图表页查看我的工单", false, false, !state.signedIn, colors.primary, Icons.Outlined.SupportAgent) {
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
                SupportContacts(state, "客服与反馈", onCopy, openFeedback, onRun)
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
                footer = if (canChooseContactChannels) "只由客服回复。" else "当前账号暂不可选择回复方式。"
            ) {
                // Consent can be toggled only when the account allows choosing contact channels.
                // Otherwise the row ignores taps and its text is dimmed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(enabled = canChooseContactChannels) { consent = !consent }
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
                        color = if (canChooseContactChannels) colors.secondary else colors.tertiaryText
                    )
                }
            }
        }
        item {
            FormSection(cardPadding = 0.dp, footer = sendError) {
                // The button turns Green only when sending is allowed and nothing is busy;
                // otherwise it is gray and disabled.
                CenterButtonRow(
                    if (submitting) "发送中" else "发送到网页和电脑端",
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
                        // The action names the reply channel; it is also the busy marker.
                        onSubmitComplaint(
                            contactChannel,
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

// Loads the panel state when the page is ready; keeps an already shown state if loading fails.
internal suspend fun loadAccountPanel(
    session: TradingSession,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
) {
    // Until the page is ready, no state changes.
    if (!session.pageReady) return
    val (loaded, message) = session.loadAccountPanel()
    if (loaded != null) {
        account.value = loaded
        loadError.value = null
    } else if (account.value == null) {
        // An error is shown only when nothing was loaded before; an empty message falls back to
        // the default text.
        loadError.value = message.ifEmpty { "暂时无法读取账号信息，请稍后重试。" }
    }
}

internal suspend fun runAccountPanelAction(
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
    action: String,
    payload: JSONObject = JSONObject(),
    reload: Boolean = true,
): AccountActionResult {
    // Holds the running action's name, so the UI can tell which action is in progress.
    busy.value = action
    val result = session.runAccountPanelAction(action, payload)
    busy.value = null
    if (result.ok) {
        if (result.message.isNotEmpty()) notice.value = result.message
        // A changed setting the result carries (smoothness) goes into the state that seeds its toggle.
        result.smoothness?.let { on -> account.value = account.value?.copy(smoothness = on) }
        if (reload) loadAccountPanel(session, account, loadError)
    } else if (!result.documentChanged) {
        notice.value = result.message.ifEmpty { "操作暂未完成，请稍后重试。" }
    }
    return result
}

/**
 * The label also becomes the copied marker, so the UI can show which value was copied.
 */
internal fun copy(context: Context, copiedLabel: MutableState<String?>, value: String, label: String) { context.getSystemService(Context.CLIPBOARD_SERVICE).let { (it as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value)) }; copiedLabel.value = label }

internal fun switchTo(beforeSwitch: () -> Unit, onSwitch: (AccountScreen) -> Unit, screen: AccountScreen) { beforeSwitch(); onSwitch(screen) }

internal fun exportAccount(
    scope: CoroutineScope,
    context: Context,
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
) = scope.launch {
    // Export skips the reload, since only the returned text is needed.
    val result = runAccountPanelAction(session, busy, notice, account, loadError, "export-account", reload = false)
    val text = result.exportText ?: return@launch
    if (!result.ok) return@launch
    // Clears any success notice before the chooser opens.
    notice.value = null
    try {
        val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The suffix is in whole seconds, so 12345 ms gives 12.
        val file = File(exportDir, "trade-flow-account-export-${System.currentTimeMillis() / 1000}.json").also { it.writeText(text) }
        // The authority is the package name plus ".exports", and the read grant lets the chosen
        // app open the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "导出账号数据"))
    } catch (_: Exception) { notice.value = "导出文件没有保存成功，请重试。" }
}

// Account icon with the holder's title and the membership line beside it.
@Composable
internal fun Header(state: AccountPanelState) {
  // Read once here, so the icon and both text lines share one palette.
  val shellColors = LocalShellColors.current
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The null content description makes screen readers skip the icon, leaving the texts beside it
    // to carry the meaning.
    Icon(
      imageVector = Icons.Filled.AccountCircle,
      contentDescription = null,
      modifier = Modifier.size(52.dp),
      tint = shellColors.secondary,
    )
    Column(
      modifier = Modifier.padding(start = 14.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // A one-line limit keeps a long title from pushing the membership line down.
      Text(
        text = state.title,
        color = shellColors.primary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
      )
      Text(
        text = state.membershipText,
        modifier = Modifier.padding(top = 4.dp),
        color = shellColors.secondary,
        fontSize = 14.sp,
      )
    }
  }
}

/// Label on the left, end-aligned value on the right, then an optional
/// spinner, optional icon and a chevron when the row is tappable.
@Composable
internal fun LinkRow(
    label: String,
    value: String,
    showChevron: Boolean = true,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    color: Color? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalShellColors.current
    // The clickable is added only when onClick is non-null, and before the padding, so the 16 dp
    // side insets are part of the touch target too. With no onClick, enabled changes only the
    // label's alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick)
                else Modifier
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has no weight, so it keeps its natural width and a long label squeezes the
        // value first. A passed color replaces primary, then alpha becomes 0.4 when disabled.
        Text(
            label,
            modifier = Modifier.padding(end = 12.dp),
            color = (color ?: colors.primary).copy(alpha = if (enabled) 1f else 0.4f),
            fontSize = 16.sp,
            maxLines = 1,
        )
        // weight(1f) gives the value whatever width remains after the label and the trailing
        // items. The value is end-aligned and cut with an ellipsis on one line.
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = colors.secondary,
            fontSize = 16.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The spinner sits beside the value rather than replacing it. The row stays clickable
        // while loading unless enabled is false.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(start = 8.dp).size(18.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        }
        // The icon is decorative (null contentDescription), so screen readers announce only the
        // texts.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                tint = colors.secondary,
            )
        }
        // The chevron only appears on rows that can actually be tapped.
        if (showChevron && onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.secondary.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Unlike LinkRow, onClick is required here, so the whole box is always clickable while enabled is
 * true.
 */
@Composable
internal fun CenterRow(
    label: String,
    bold: Boolean = false,
    enabled: Boolean = true,
    color: Color? = null,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = LocalShellColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Loading does not block taps by itself, so the caller must also pass enabled = false to
        // stop repeat clicks.
        if (isLoading) {
            // Spinner replaces the label text while loading.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                label,
                color = (color ?: colors.primary).copy(alpha = if (enabled) 1f else 0.4f),
                fontSize = 16.sp,
                fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

@Composable
internal fun Contact(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = colors.secondary)
        // Weight 1 gives the text column all leftover width, which keeps the copy icon pinned at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.primary, fontSize = 16.sp)
            Text(subtitle, color = colors.secondary, fontSize = 14.sp)
        }
        Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(14.dp), tint = colors.secondary)
    }
}

/**
 * Opens the website's support tickets via the page's own global hook, after a short delay.
 */
internal fun TradingSession.openSupportTickets() {
    webView.postDelayed({
        // If the page defines no such hook, the && check makes this a no-op. The void and the null
        // callback discard any result.
        webView.evaluateJavascript("void (window.GardeRoSupport && window.GardeRoSupport.open())", null)
    }, 300)
}
