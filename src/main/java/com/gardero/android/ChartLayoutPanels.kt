/*
 * Builds three bottom sheets for a trading session: a chart-layout picker with chart-sync
 * switches, a study-template manager and a custom-period editor, plus a swipe-to-delete row that
 * the last two share. The layout and period sheets read what they show from the session's current
 * projection and report each choice through session.send, so a highlight or list entry changes
 * only once the projection reflects it. The template sheet keeps its own list, loading and busy
 * flags and error text in remembered state, and replaces them from each templateRequest response.
 * Sheets that open a text field request focus after a short delay.
 */
package com.gardero.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

@Composable
internal fun ChartLayoutSheet(session: TradingSession, close: () -> Unit) {
    val colors = LocalShellColors.current
    // A null projection leaves chartLayout null, so no icon is selected and the sync section is
    // hidden.
    val chartLayout = session.projection?.chartLayout
    // The first value of each pair is the field of chartLayout.sync that layoutSync flips; the
    // second is only the visible label.
    val syncOptions = listOf(
        "symbol" to "同步品种",
        "interval" to "同步周期",
        "crosshair" to "同步十字光标",
        "time" to "同步时间",
        "dateRange" to "同步日期范围",
    )

    PanelSheet(close = close) {
        PanelHeader("布局设置", close)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each group is destructured into its chart count and its layout ids. A group of 7
            // layouts, for example, becomes a row of 5 and a row of 2.
            ChartLayoutCatalog.groups.forEach { (count, layouts) ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("$count 个图表", color = colors.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    layouts.chunked(5).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { layout ->
                                LayoutIcon(
                                    layout = layout,
                                    selected = chartLayout?.layout == layout,
                                    modifier = Modifier
                                        .weight(1f)
                                        .semantics {
                                            contentDescription = "$count 个图表，布局 $layout"
                                            selected = chartLayout?.layout == layout
                                        },
                                    onClick = { session.send("layout", layout) }
                                )
                            }
                            // Pad short rows so every icon keeps the same width
                            repeat(5 - row.size) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // Syncing needs at least two charts, so the switches are hidden for a single chart and
            // when there is no projection.
            if (chartLayout != null && chartLayout.count > 1) {
                FormSection("同步所有图表") {
                    SyncToggleListContent(syncOptions, chartLayout, session)
                }
            }
        }
    }
}

@Composable
private fun LayoutIcon(
    layout: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalShellColors.current
    // Frames are computed once per layout id and reused across recompositions; they change only
    // when the layout does.
    val frames = remember(layout) { ChartLayoutCatalog.frames(layout) }
    // The stroke colour: accent when selected, dimmed primary otherwise.
    val strokeColor = if (selected) colors.accent else colors.primary.copy(alpha = 0.7f)
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) colors.accent.copy(alpha = 0.14f) else colors.secondaryBackground)
            .clickable(onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(34.dp, 26.dp)) {
            // Every frame is inset by this gap on all sides, so neighbouring frames show a visible
            // seam instead of a shared edge.
            val gap = 1.dp.toPx()
            // Frame coordinates are fractions of the canvas, scaled by its pixel size. At density
            // 1, a frame with x 0.5 and width 0.5 on the 34-wide canvas starts at 17 + 1 = 18 and
            // is max(2, 17 − 2) = 15 wide.
            frames.values.forEach { frame ->
                drawRoundRect(
                    color = strokeColor,
                    topLeft = Offset(
                        (frame.x * size.width).toFloat() + gap,
                        (frame.y * size.height).toFloat() + gap
                    ),
                    size = Size(
                        max(2f, (frame.width * size.width).toFloat() - gap * 2),
                        max(2f, (frame.height * size.height).toFloat() - gap * 2),
                    ),
                    cornerRadius = CornerRadius(1.5.dp.toPx()),
                    style = Stroke(width = 1.2.dp.toPx())
                )
            }
        }
    }
}

@Composable
internal fun StudyTemplateSheet(session: TradingSession, close: () -> Unit, applied: () -> Unit) {
    val colors = LocalShellColors.current
    val scope = rememberCoroutineScope()
    // Template names from the last successful response; they are replaced wholesale, never edited
    // in place.
    val templates = remember { mutableStateOf(emptyList<String>()) }
    // True only until the first request returns, whether it succeeds or fails.
    val loading = remember { mutableStateOf(true) }
    // True while any request is in flight. It disables row taps and swipes and shows the overlay
    // spinner.
    val busy = remember { mutableStateOf(false) }
    // Error text from the last failed request. It is cleared at the start of each new request.
    val message = remember { mutableStateOf("") }
    // Switches the top section between the add-template row and the name form.
    val creating = remember { mutableStateOf(false) }
    val nameText = remember { mutableStateOf("") }
    val scopeSymbol = remember { mutableStateOf(false) }
    val scopeInterval = remember { mutableStateOf(false) }
    val nameFocusRequester = remember { FocusRequester() }

    // Every template action goes through studyTemplateSheetRun with this sheet's state.
    suspend fun run(action: String, name: String = ""): Boolean = studyTemplateSheetRun(
        session, busy, message, scopeSymbol, scopeInterval, loading, templates, creating, nameText, action, name
    )

    // Loads the list once when the sheet enters composition.
    LaunchedEffect(Unit) { run("list") }
    // Restarts whenever creating toggles but acts only when the form opens. The delay gives the
    // text field time to be composed and attached before focus is requested.
    LaunchedEffect(creating.value) {
        if (!creating.value) return@LaunchedEffect
        delay(300)
        // runCatching keeps a failed focus request from ending the effect with an exception.
        runCatching { nameFocusRequester.requestFocus() }
    }

    PanelSheet(close = close) {
        PanelHeader("指标模板", close)

        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.Start
            ) {
                FormSection(
                    footer = "和电脑端是同一份模板。新存的模板随图表一起，点「保存」后才会传到云端。"
                ) {
                    if (creating.value) {
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                "模板的新图表函数也会一并存上。",
                                color = colors.secondary,
                                fontSize = 12.sp
                            )
                            BasicTextField(
                                value = nameText.value,
                                onValueChange = { nameText.value = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(nameFocusRequester)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(colors.separator.copy(alpha = 0.28f))
                                    .padding(14.dp),
                                singleLine = true,
                                textStyle = TextStyle(
                                    color = colors.primary,
                                    fontSize = 15.sp
                                ),
                                cursorBrush = SolidColor(colors.accent),
                                decorationBox = { inner ->
                                    Box {
                                        // The placeholder is drawn only while the name is empty.
                                        // inner comes after it, so the typed text and cursor draw
                                        // on top.
                                        if (nameText.value.isEmpty()) {
                                            Text(
                                                "模板名称",
                                                color = colors.secondary,
                                                fontSize = 15.sp
                                            )
                                        }
                                        inner()
                                    }
                                }
                            )
                            // One scope at most, as the hint below says: turning one on turns the
                            // other off.
                            SwitchRow("按品种", scopeSymbol.value) { scopeSymbol.value = it; if (it) scopeInterval.value = false }
                            SwitchRow("按周期 / 自定义周期", scopeInterval.value) { scopeInterval.value = it; if (it) scopeSymbol.value = false }
                            Text(
                                "一个模板只绑一套范围，两个都开不了。不开就是通用的，换品种换周期都带着。",
                                color = colors.secondary,
                                fontSize = 11.sp
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // Cancel only hides the form. The name and switches are reset when
                                // the form is next opened.
                                Row(
                                    Modifier.clip(RoundedCornerShape(50.dp)).clickable { creating.value = false },
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                                ) {
                                    Icon(Icons.Default.Close, null, tint = colors.secondary, modifier = Modifier.size(15.dp))
                                    Text("取消", color = colors.secondary, fontSize = 13.sp)
                                }
                                // The raw field text is passed, and run trims it. On success the
                                // form closes and the list shows the server's updated names. A
                                // blank name cannot be saved.
                                val canSave = nameText.value.isNotBlank() && !busy.value
                                Row(
                                    Modifier
                                        .clip(RoundedCornerShape(50.dp))
                                        .background(if (canSave) colors.accent else colors.accent.copy(alpha = 0.4f))
                                        .clickable(enabled = canSave) { scope.launch { run("save", nameText.value) } }
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp)
                                ) {
                                    Icon(Icons.Default.Check, null, tint = colors.background, modifier = Modifier.size(15.dp))
                                    Text(
                                        "保存",
                                        color = colors.background,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    } else {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Resets the name and both scopes before the form opens, so
                                    // each new template starts unnamed and unscoped.
                                    nameText.value = ""
                                    scopeSymbol.value = false
                                    scopeInterval.value = false
                                    creating.value = true
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Default.Add, null, tint = colors.accent, modifier = Modifier.size(18.dp))
                            Text("将当前图表存为新模板", color = colors.accent, fontSize = 15.sp)
                        }
                    }
                }

                FormSection("我的模板") {
                    // Three states: a spinner until the first response, an empty notice, or the
                    // rows.
                    if (loading.value) {
                        Row(
                            Modifier.padding(20.dp).fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.secondary)
                        }
                    } else if (templates.value.isEmpty()) {
                        Text("还没有指标模板。", color = colors.secondary, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                    } else {
                        // Every row is disabled while busy, so a second apply or delete cannot
                        // start on a row until the current request returns.
                        templates.value.forEachIndexed { index, name ->
                            SwipeDeleteRow(
                                enabled = !busy.value,
                                onDelete = { scope.launch { run("delete", name) } }
                            ) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable(enabled = !busy.value) {
                                            scope.launch {
                                                // A failed apply leaves the sheet open with the
                                                // error shown; only success calls applied.
                                                if (run("apply", name)) applied()
                                            }
                                        }
                                        .padding(horizontal = 14.dp, vertical = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.TrendingUp,
                                        null,
                                        tint = colors.accent,
                                        modifier = Modifier.size(17.dp)
                                    )
                                    Text(name, color = colors.primary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                    Text(
                                        "套用",
                                        color = colors.secondary,
                                        fontSize = 12.sp,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(50.dp))
                                            .border(0.5.dp, colors.separator, RoundedCornerShape(50.dp))
                                            .padding(horizontal = 14.dp, vertical = 5.dp)
                                    )
                                }
                            }
                            // Separators go only between rows, never after the last. The 44dp
                            // inset roughly lines up with the name text, which follows 14dp
                            // padding, a 17dp icon and 12dp spacing.
                            if (index < templates.value.lastIndex) {
                                Box(Modifier.padding(start = 44.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
                            }
                        }
                    }
                }

                // Failures from any action show here, below both sections, in the delete red.
                if (message.value.isNotEmpty()) {
                    Text(
                        message.value,
                        color = Red,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp)
                    )
                }
            }

            // The overlay appears only for requests after the first load, because the initial load
            // already shows the list's own spinner.
            if (busy.value && !loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(36.dp),
                    color = colors.secondary
                )
            }
        }
    }
}

/**
 * Every template action of the template sheet goes through here. It marks the sheet busy, sends
 * the trimmed name and both scope flags, then clears busy and loading. On success it replaces the
 * list, and a save also closes the form ([saving]) and empties [newName]. On failure only the
 * message is set, so the list keeps its previous contents. It returns the response's ok flag for
 * callers such as apply.
 */
internal suspend fun studyTemplateSheetRun(
    session: TradingSession,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    saveSymbol: MutableState<Boolean>,
    saveInterval: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    names: MutableState<List<String>>,
    saving: MutableState<Boolean>,
    newName: MutableState<String>,
    action: String,
    name: String = "",
): Boolean {
    busy.value = true
    message.value = ""
    val trimmed = name.trim()
    // The scope flags are read before the suspending call, so the request carries the values
    // set at tap time. They are sent with every action, not only with save.
    val response = session.templateRequest(action, trimmed, saveSymbol.value, saveInterval.value)
    busy.value = false
    // Loading is cleared even after a failure, so a failed first list shows the empty text and
    // the error, not an endless spinner.
    loading.value = false
    if (response.ok) {
        names.value = response.templates
        if (action == "save") {
            saving.value = false
            newName.value = ""
        }
    } else {
        message.value = response.message
    }
    return response.ok
}

@Composable
internal fun SwipeDeleteRow(enabled: Boolean, onDelete: () -> Unit, content: @Composable () -> Unit) {
    SwipeActionsRow(
        actions = listOf(SwipeAction("删除", Red, onDelete, null)),
        swipeEnabled = enabled,
        content = content
    )
}

@Composable
internal fun CustomPeriodSheet(session: TradingSession, close: () -> Unit) {
    val colors = LocalShellColors.current
    // With no projection the list is empty and the added section is hidden.
    val resolutions = session.projection?.customResolutions ?: emptyList()
    // The first value of each pair is the unit code passed to customPeriodValue; the second is the
    // chip label.
    val units = listOf("m" to "分钟", "h" to "小时", "D" to "日", "W" to "周", "M" to "月")
    val amount = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("m") }
    val amountFocusRequester = remember { FocusRequester() }
    // Recomputed on every recomposition from the current amount and unit. The same value is shown
    // in the add button and sent on tap; null (no count, 0, or past the unit's limit) disables it.
    val resolution = customPeriodValue(amount.value, unit.value)

    // Focuses the amount field once, after a delay that gives the sheet time to appear. A failed
    // request is swallowed.
    LaunchedEffect(Unit) {
        delay(350)
        runCatching { amountFocusRequester.requestFocus() }
    }

    PanelSheet(close = close) {
        PanelHeader("自定义周期", close)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.Start
        ) {
            FormSection(
                footer = "和电脑端的自定义周期是同一份，在这里添加或删除，电脑端也会跟着变。"
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    BasicTextField(
                        value = amount.value,
                        onValueChange = { amount.value = it.filter(Char::isDigit).take(4) },
                        modifier = Modifier
                            .widthIn(min = 90.dp, max = 120.dp)
                            .focusRequester(amountFocusRequester)
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.separator.copy(alpha = 0.28f))
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        singleLine = true,
                        textStyle = TextStyle(
                            color = colors.primary,
                            fontSize = 15.sp,
                            fontFeatureSettings = "tnum"
                        ),
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner ->
                            Box {
                                if (amount.value.isEmpty()) {
                                    // "1" is only a hint. The amount stays empty until the user
                                    // types.
                                    Text("1", color = colors.secondary, fontSize = 15.sp)
                                }
                                inner()
                            }
                        }
                    )
                    // Horizontal scrolling keeps all five unit chips reachable when the row is
                    // wider than the screen.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        units.forEach { (value, label) ->
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (unit.value == value) colors.accent.copy(alpha = 0.16f)
                                        else Color.Transparent
                                    )
                                    .clickable { unit.value = value }
                                    .padding(horizontal = 12.dp, vertical = 7.dp)
                            ) {
                                Text(
                                    label,
                                    color = if (unit.value == value) colors.accent else colors.primary,
                                    fontSize = 13.sp,
                                    fontWeight = if (unit.value == value) FontWeight.SemiBold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = resolution != null) {
                            // The sheet sends the current resolution and closes at once, without
                            // waiting for the session to confirm.
                            session.send("addCustomResolution", resolution)
                            close()
                        }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    val tint = if (resolution != null) colors.accent else colors.secondary.copy(alpha = 0.5f)
                    Icon(Icons.Default.Add, null, tint = tint, modifier = Modifier.size(18.dp))
                    Text(if (resolution != null) "添加 $resolution" else "添加", color = tint, fontSize = 15.sp)
                }
            }

            // The list section appears only when the projection holds at least one resolution.
            if (resolutions.isNotEmpty()) {
                // Rows from CustomPeriodSheetList: a tap chooses the period and closes the sheet,
                // a swipe removes it.
                FormSection("已添加") {
                    with(CustomPeriodSheetList(resolutions, session, colors, close)) { Content() }
                }
            }
        }
    }
}
