/*
 * The app's one screen. MainScreen picks the shell colors from the chart's theme and provides
 * them as LocalShellColors, keeps the screen state RootContent reads and writes, composes the
 * sheet that `sheet` names, the help and about dialogs and the app-update dialog (checking for an
 * update at start, and from the about dialog on request), and tells the session what the screen
 * does: background and foreground (setHost), whether the mini chart's preview shows, and back
 * while the page's own dialog is open. The functions below turn taps into sheet keys and bridge
 * commands.
 */
package com.gardero.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun MainScreen(session: TradingSession) {
    val projection = session.projection
    val dark = when (projection?.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    val colors = if (dark) ShellColors.dark else ShellColors.light
    val chartExpanded = remember { mutableStateOf(true) }
    val indicatorToast = remember { mutableStateOf<String?>(null) }
    val sheet = remember { mutableStateOf<String?>(null) }
    val scrub = remember { mutableStateOf<ChartScrubSelection?>(null) }
    val periodPicker = remember { mutableStateOf(false) }
    val searchTarget = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(Page.WATCHLIST) }
    val selectedListId = remember { mutableStateOf<String?>(null) }
    val renaming = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val showingHelp = remember { mutableStateOf(false) }
    val showingAbout = remember { mutableStateOf(false) }
    val selectedList = MobileWatchlistSelection.resolve(selectedListId.value, projection?.activeListID, projection?.lists.orEmpty())
    val periodValues = mobilePeriodValues(projection?.resolutions.orEmpty(), projection?.customResolutions.orEmpty())
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { AppUpdate.check(context, manual = false) }

    // Stopping sends the page to the background; starting brings it back, with the preview
    // wanted while the chart is collapsed and the mini chart bar shows.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, session) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) session.setHost("background", false)
            if (event == Lifecycle.Event.ON_START) session.setHost("chart", !chartExpanded.value)
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    LaunchedEffect(chartExpanded.value) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) session.setHost("chart", !chartExpanded.value)
    }
    // The page's own dialogs are drawn in the chart, so one opening brings the chart back, and
    // back closes it instead of leaving the app.
    LaunchedEffect(session.webDialogOpen) { if (session.webDialogOpen) chartExpanded.value = true }
    BackHandler(session.webDialogOpen) { session.closeWebDialog() }
    LaunchedEffect(indicatorToast.value) {
        if (indicatorToast.value != null) {
            delay(2_500)
            indicatorToast.value = null
        }
    }

    CompositionLocalProvider(LocalShellColors provides colors) {
        // Under an open sheet (or the watchlist's search, or the account's panel and sheet) the
        // screen takes no part in accessibility.
        val covered = sheet.value != null || searchTarget.value != null || session.accountPanelVisible || session.accountSheetVisible
        BoxWithConstraints(
            Modifier.fillMaxSize().background(colors.background)
                .then(if (covered) Modifier.clearAndSetSemantics {} else Modifier)
        ) {
            RootContent(
                colors, projection, session, selectedList, projection?.symbol.orEmpty(), periodValues,
                chartExpanded, indicatorToast, sheet, scrub, periodPicker, searchTarget, page,
                selectedListId, renaming, showingHelp, showingAbout
            )
        }
        // The sheet `sheet` names, one line per key; back closes a sheet that does not itself.
        BackHandler(sheet.value != null) { sheet.value = null }
        val closeSheet = { sheet.value = null }
        // A search result opens its symbol in the expanded chart.
        val openSymbol = { symbol: String ->
            session.send("symbol", symbol)
            sheet.value = null
            searchTarget.value = null
            chartExpanded.value = true
        }
        when (sheet.value) {
            "analysis" -> AnalysisPanel(session, closeSheet, analysisAction(session, sheet))
            "search" -> SymbolSearchSheet(session, null, selectedList?.id, closeSheet, openSymbol)
            "customPeriods" -> CustomPeriodSheet(session, closeSheet)
            "layouts" -> ChartLayoutSheet(session, closeSheet)
            "templates" -> StudyTemplateSheet(session, closeSheet, closeSheet)
            "drawing" -> DrawingPanel(session, closeSheet) { key ->
                // A chosen tool (or measure, eraser, zoom) goes to the page, and the chart is drawn on.
                session.send("drawingTool", key)
                sheet.value = null
            }
            "indicators" -> IndicatorPicker(session, closeSheet) {
                // The toast is drawn on the chart, so the chart comes back to show it and the indicator.
                indicatorToast.value = it
                chartExpanded.value = true
            }
            in alertSheetKeys -> AlertCenter(session, closeSheet, if (sheet.value == "alertLog") AlertCenterTab.LOG else AlertCenterTab.LIST)
            else -> {}
        }
        AlertScreenEffects(session, sheet)
        // The watchlist's search: its results go to the list searchTarget names ("" for none).
        searchTarget.value?.let { target ->
            SymbolSearchSheet(session, target.ifEmpty { null }, selectedList?.id, { searchTarget.value = null }, openSymbol)
        }
        // The account panel (accountOpen "account", the menu's account row) and over it the account
        // sheet (accessGate, accountOpen "register" or "login", the panel's signed-out rows).
        // Feedback is written in the chart page, which the panel brings forward.
        if (session.accountPanelVisible) {
            AccountPanel(
                session,
                close = { session.accountPanelVisible = false },
                openFeedback = {
                    session.accountPanelVisible = false
                    chartExpanded.value = true
                    session.openSupportTickets()
                },
                openScreen = session::openAccountScreen
            )
        }
        if (session.accountSheetVisible) {
            AccountSheet(session, session.accountScreen ?: AccountScreen.LOGIN, session::closeAccountScreen)
        }
        // A ready document that has not said who is signed in is asked (accountInfo), for the
        // menu's account row and the panel; again on the schedule until it answers, while in front.
        val accountUnknown = session.account == null
        LaunchedEffect(session.pageReady, accountUnknown) {
            if (session.pageReady && accountUnknown) session.requestAccountInfo { session.foreground }
        }
        if (showingHelp.value) HelpDialog { showingHelp.value = false }
        if (showingAbout.value) AboutDialog(session, { scope.launch { AppUpdate.check(context, manual = true) } }) { showingAbout.value = false }
        AppUpdateDialog()
    }
}

@Composable
private fun HelpDialog(close: () -> Unit) {
    InfoDialog("使用帮助", close,
        "轻点代码：搜索并切换品种。",
        "轻点周期：打开周期转盘，停在哪个周期就切换到哪个；“自定义周期”可添加新的周期。",
        "按住代码或周期再上下滑动：在当前自选列表的品种或各个周期间快速切换，松手后生效。",
        "收起图表：查看自选和菜单。点分组标题展开或收起，长按分组标题重命名，长按代码可移出自选。",
        "撤销按钮撤销图表上的上一步操作。"
    )
}

/** The app's version from BuildConfig and the system WebView that draws the chart; [check] asks for an update. */
@Composable
private fun AboutDialog(session: TradingSession, check: () -> Unit, close: () -> Unit) {
    val info = session.webViewInfo
    InfoDialog("关于", close,
        stringResource(R.string.app_name),
        "版本 ${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）",
        "WebView：${info.packageName ?: "未找到"} ${info.version.orEmpty()}".trim(),
        action = "检查更新" to { close(); check() }
    )
}

@Composable
private fun InfoDialog(title: String, close: () -> Unit, vararg lines: String, action: Pair<String, () -> Unit>? = null) {
    val colors = LocalShellColors.current
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("好", color = colors.accent) } },
        dismissButton = action?.let { (label, onClick) -> { TextButton(onClick = onClick) { Text(label, color = colors.accent) } } },
        title = { Text(title, color = colors.primary, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                lines.forEach { Text(it, color = colors.primary, fontSize = 14.sp) }
            }
        },
        containerColor = colors.background
    )
}

/**
 * Opens the sheet [name] over the screen, ending a scrub and closing the period picker and the
 * watchlist's search.
 */
internal fun panel(
    scrub: MutableState<ChartScrubSelection?>,
    periodPicker: MutableState<Boolean>,
    searchTarget: MutableState<String?>,
    sheet: MutableState<String?>,
    name: String
) {
    scrub.value = null
    periodPicker.value = false
    searchTarget.value = null
    sheet.value = name
}

/**
 * Opens the watchlist's symbol search: [searchTarget] holds the list its results go to, "" for
 * none, and is null while that search is closed.
 */
internal fun search(
    scrub: MutableState<ChartScrubSelection?>,
    periodPicker: MutableState<Boolean>,
    searchTarget: MutableState<String?>,
    listID: String? = null
) {
    scrub.value = null
    periodPicker.value = false
    searchTarget.value = listID.orEmpty()
}

/** The chart controls' buttons name the panel they open. */
internal fun chartPanelAction(
    scrub: MutableState<ChartScrubSelection?>,
    periodPicker: MutableState<Boolean>,
    searchTarget: MutableState<String?>,
    sheet: MutableState<String?>
): (String) -> Unit = { name -> panel(scrub, periodPicker, searchTarget, sheet, name) }

/** Menu tile keys: those naming a native sheet open it; the page acts on the rest as commands. */
internal fun menuAction(session: TradingSession, sheet: MutableState<String?>): (String) -> Unit = { key ->
    when (key) {
        "alerts", "indicators", "layouts", "templates" -> sheet.value = key
        else -> session.send(key)
    }
}

/** The watchlist page's commands go to the page with their value and list id. */
internal fun watchlistAction(session: TradingSession): (String, String, String) -> Unit =
    { action, value, listID -> session.send(action, value, listID) }

/**
 * The analysis hub's keys. "alert" opens the alert centre and "templateApplied" (a template was
 * applied) just closes the hub; every other key closes it and goes to the page as a command,
 * "saveLayout" as "save".
 */
internal fun analysisAction(session: TradingSession, sheet: MutableState<String?>): (String) -> Unit = { key ->
    sheet.value = if (key == "alert") "alerts" else null
    when (key) {
        "alert", "templateApplied" -> {}
        "saveLayout" -> session.send("save")
        else -> session.send(key)
    }
}
