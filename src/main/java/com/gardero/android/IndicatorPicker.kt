/*
 * The indicator picker, opened by the "indicators" key: the page's indicator catalogue in a sheet.
 * IndicatorPicker keeps the catalogue and the picker's state and lays out the lazy list from the
 * IndicatorPicker* item classes beside this file: with no query, the groups and their tabs, or the
 * open tab's rows (swipe to hide or delete, a confirmation before delete, restore hidden); with a
 * query, the matches across tabs. loadIndicators, chooseIndicator and updateIndicator send the
 * catalogue requests through session.indicatorRequest; each answer brings the catalogue back.
 * IndicatorRowView, SwipeRow, Centered and ErrorRow are the rows those items draw.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The picker sheet; [added] gets the name of an indicator put on the chart, after [close]. */
@Composable
internal fun IndicatorPicker(session: TradingSession, close: () -> Unit, added: (String) -> Unit) {
    val c = LocalShellColors.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val catalog = remember { mutableStateOf<IndicatorCatalog?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val busyKey = remember { mutableStateOf<String?>(null) }
    // The row waiting for the delete confirmation.
    val deleting = remember { mutableStateOf<IndicatorCatalog.Row?>(null) }
    val query = remember { mutableStateOf("") }
    // The open tab's key; null lists the groups and their tabs.
    val selected = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { loadIndicators(scope, loading, loadError, session, catalog) }
    val current = catalog.value
    val tab = selected.value?.let { current?.tab(it) }
    PanelSheet(close) {
        PanelHeader(tab?.label ?: "指标", close)
        SearchField(query.value, "搜索指标", Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp).fillMaxWidth(), autofocus = false) {
            query.value = it
        }
        if (tab != null && query.value.isEmpty()) {
            Text(
                "‹ 全部分类",
                Modifier.clickable { selected.value = null }.padding(horizontal = 16.dp, vertical = 6.dp),
                color = c.accent,
                fontSize = 14.sp
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (current == null) {
                // Until a catalogue arrives: its error with a retry, or the loading state.
                val error = loadError.value
                if (error != null) {
                    item { with(IndicatorPickerErrorItem(error)) { invoke() } }
                    item { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { IndicatorPickerRetryButton(c, scope, session, loading, loadError, catalog)() } }
                } else {
                    item { Centered(Icons.Outlined.HourglassEmpty, "正在读取指标…", "") }
                }
                return@LazyColumn
            }
            if (current.stale) item { with(IndicatorPickerUpdatingNotice(c)) { invoke() } }
            if (current.inviteError.isNotEmpty()) item { InviteErrorItem(current)() }
            actionError.value?.let { message -> item { with(IndicatorPickerErrorItem(message)) { invoke() } } }
            if (query.value.isNotBlank()) {
                val results = current.search(query.value)
                if (results.isEmpty()) item { with(IndicatorPickerNoResultItem(query)) { invoke() } }
                items(
                    results.size,
                    IndicatorPickerPairKey({ "match:" + it.second.key }, results),
                    IndicatorPickerPairContentType({ "match" }, results)
                ) { with(IndicatorPickerPairItem(results, scope, session, haptics, close, added, busyKey, actionError, catalog)) { invoke(it) } }
            } else if (tab == null) {
                current.groups.forEach { group ->
                    item { with(IndicatorPickerGroupLabel(group, c)) { invoke() } }
                    items(group.tabs, contentType = IndicatorPickerNullContentType) { entry ->
                        TabEntry(entry) { selected.value = entry.key }
                    }
                }
            } else {
                val rows = current.rows(tab.key)
                if (rows.isEmpty()) item { with(IndicatorPickerEmptyState(query)) { invoke() } }
                items(
                    rows.size,
                    { "row:" + rows[it].key },
                    IndicatorPickerTabContentType({ "row" }, rows)
                ) { with(IndicatorPickerTabItem(rows, tab, scope, session, haptics, deleting, actionError, catalog, close, added, busyKey)) { invoke(it) } }
                if (current.hiddenCount(tab.key) > 0) {
                    item { HiddenRestoreItem(current, tab, scope, session, haptics, c, actionError, catalog)() }
                }
            }
        }
    }
    deleting.value?.let { row ->
        ConfirmDialog("删除指标", "确定删除“${row.name}”吗？", "删除", onDismiss = { deleting.value = null }) {
            deleting.value = null
            updateIndicator(scope, actionError, session, haptics, catalog, "delete", indicatorRow = row, tab = tab)
        }
    }
}

/** One tab in the group list; a locked tab shows a lock and does not open. */
@Composable
private fun TabEntry(tab: IndicatorCatalog.Tab, open: () -> Unit) {
    val c = LocalShellColors.current
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !tab.locked, onClick = open).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tab.label, Modifier.weight(1f), color = if (tab.locked) c.secondary else c.primary, fontSize = 16.sp)
        Icon(if (tab.locked) Icons.Filled.Lock else Icons.AutoMirrored.Filled.KeyboardArrowRight, if (tab.locked) "需要会员" else null, Modifier.size(18.dp), c.secondary)
    }
}

/** Reads the catalogue ("catalog"); a failure leaves its message in [loadError] for the retry. */
internal fun loadIndicators(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    session: TradingSession,
    catalog: MutableState<IndicatorCatalog?>,
) {
    loading.value = true
    loadError.value = null
    scope.launch {
        val reply = session.indicatorRequest("catalog")
        if (reply.ok && reply.catalog != null) catalog.value = reply.catalog
        else loadError.value = reply.message.ifEmpty { "指标目录读取失败。" }
        loading.value = false
    }
}

/**
 * Puts [row]'s indicator on the chart ("add" with the row and its tab). While it runs, [busyKey]
 * holds the row's key; on success the picker closes and [added] gets the name.
 */
internal fun chooseIndicator(
    scope: CoroutineScope,
    busyKey: MutableState<String?>,
    actionError: MutableState<String?>,
    session: TradingSession,
    haptics: HapticFeedback,
    close: () -> Unit,
    added: (String) -> Unit,
    row: IndicatorCatalog.Row,
    tab: IndicatorCatalog.Tab,
) {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    busyKey.value = row.key
    actionError.value = null
    scope.launch {
        val reply = session.indicatorRequest("add", row.key, tab.key)
        busyKey.value = null
        if (reply.ok) {
            close()
            added(row.name)
        } else {
            actionError.value = reply.message
        }
    }
}

/**
 * Sends a catalogue change ([action]: favorite, hide, restore, delete) for [indicatorRow] in [tab]
 * and shows the catalogue the page answers with, or the failure in [actionError].
 */
internal fun updateIndicator(
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    session: TradingSession,
    haptics: HapticFeedback,
    catalog: MutableState<IndicatorCatalog?>,
    action: String,
    indicatorRow: IndicatorCatalog.Row? = null,
    tab: IndicatorCatalog.Tab? = null,
) {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    actionError.value = null
    scope.launch {
        val reply = session.indicatorRequest(action, indicatorRow?.key.orEmpty(), tab?.key.orEmpty())
        if (reply.ok) reply.catalog?.let { catalog.value = it } else actionError.value = reply.message
    }
}

/**
 * One indicator: a star that toggles the favourite, the name over [detail], and an add button (a
 * spinner while this row is being added). While any row is busy the buttons wait.
 */
@Composable
internal fun IndicatorRowView(
    row: IndicatorCatalog.Row,
    detail: String?,
    isUpdating: Boolean,
    isBusy: Boolean,
    onFavorite: () -> Unit,
    onChoose: () -> Unit,
) {
    val c = LocalShellColors.current
    // One node for the row's texts, so the sheet's tap-swallowing surface does not take them in.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).clickable(enabled = !isBusy, onClick = onFavorite), contentAlignment = Alignment.Center) {
            Icon(
                if (row.favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                if (row.favorite) "取消收藏" else "加入收藏",
                Modifier.size(20.dp),
                if (row.favorite) Color(0xFFFF9500) else c.secondary
            )
        }
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            Text(row.name, color = c.primary, fontSize = 16.sp, maxLines = 1)
            if (!detail.isNullOrEmpty()) Text(detail, color = c.secondary, fontSize = 12.sp, maxLines = 1)
        }
        Box(Modifier.size(40.dp).clickable(enabled = !isBusy, onClick = onChoose), contentAlignment = Alignment.Center) {
            if (isUpdating) CircularProgressIndicator(Modifier.size(18.dp), c.accent, strokeWidth = 2.dp)
            else Icon(Icons.Filled.Add, "添加${row.name}", Modifier.size(22.dp), c.accent)
        }
    }
}

/** A row that, when [trailing], swipes open onto one [actionLabel] button that runs [commitAction]. */
@Composable
internal fun SwipeRow(
    trailing: Boolean,
    actionLabel: String,
    actionColor: Color,
    commitAction: () -> Unit,
    content: @Composable () -> Unit,
) = SwipeActionsRow(listOf(SwipeAction(actionLabel, actionColor, commitAction)), swipeEnabled = trailing, content = content)

/** A centred state message: [icon], [title] and, when not empty, [detail]. */
@Composable
internal fun Centered(icon: ImageVector, title: String, detail: String) {
    val c = LocalShellColors.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, null, Modifier.size(40.dp), c.secondary)
        Text(title, color = c.primary, fontSize = 17.sp, textAlign = TextAlign.Center)
        if (detail.isNotEmpty()) Text(detail, color = c.secondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** A failure line in the list, in red. */
@Composable
internal fun ErrorRow(message: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(18.dp), Red)
        Text(message, Modifier.padding(start = 8.dp), color = Red, fontSize = 14.sp)
    }
}
