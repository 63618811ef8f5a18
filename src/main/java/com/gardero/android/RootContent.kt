/*
 * Builds the main trading screen on top of a shared chart WebView. A column holds the chart area,
 * with its status chips, banners and loading veils, above ChartControls. When the chart is
 * collapsed, a full-screen watchlist or menu page is drawn over it, and the period picker, scrub
 * wheel, notice and rename overlays are drawn after that. Children are drawn in this order, so
 * later blocks sit on top of earlier ones. All UI state comes in as caller-owned MutableState
 * values that this code reads and writes directly, and user commands reach the chart through
 * session.send.
 */
package com.gardero.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * The receiver scope supplies maxWidth for ChartControls and the align modifiers used by the
 * overlays at the end. Every MutableState parameter is written from callbacks here, so the caller
 * must keep each one across recompositions.
 */
@Composable
internal fun BoxWithConstraintsScope.RootContent(
    colors: ShellColors,
    chartProjection: ChartProjection?,
    session: TradingSession,
    selectedList: WatchlistProjection?,
    symbol: String,
    periodValues: List<String>,
    chartExpanded: MutableState<Boolean>,
    indicatorToast: MutableState<String?>,
    sheet: MutableState<String?>,
    scrub: MutableState<ChartScrubSelection?>,
    periodPicker: MutableState<Boolean>,
    searchTarget: MutableState<String?>,
    page: MutableState<Page>,
    selectedListId: MutableState<String?>,
    renaming: MutableState<Triple<String, String, String>?>,
    showingHelp: MutableState<Boolean>,
    showingAbout: MutableState<Boolean>
) {
    // The chart box takes all height left over by weight(1f), so ChartControls keeps its own
    // measured height and the chart shrinks around it.
    // Collapsed, the column sits under the page and is left out of accessibility.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding()
            .then(if (chartExpanded.value) Modifier else Modifier.clearAndSetSemantics {}),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
        ) {
            // A View can have only one parent, and adding one that is still attached throws, which
            // is why the factory detaches it first. The update lambda uses INVISIBLE rather than
            // removing the view, so the WebView stays laid out and loaded while the collapsed page
            // covers it.
            AndroidView(
                factory = {
                    // The session's WebView is shared; detach it from any previous parent before reuse.
                    (session.webView.parent as? ViewGroup)?.removeView(session.webView)
                    session.webView
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.visibility = if (chartExpanded.value) View.VISIBLE else View.INVISIBLE }
            )
            // The offline chip and the collapse and undo buttons are all hidden while
            // session.webDialogOpen is true, so no native control is drawn over the chart then.
            if (session.offline && !session.webDialogOpen) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .glass(CircleShape, colors)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.WifiOff, null, Modifier.size(14.dp), colors.secondary)
                    Text(" 离线", color = colors.secondary, fontSize = 12.sp)
                }
            }
            if (!session.webDialogOpen) {
                CircleButton(
                    Icons.Filled.KeyboardArrowDown,
                    "收起图表",
                    Modifier.align(Alignment.TopEnd).padding(8.dp)
                ) { chartExpanded.value = false }
            }
            if (!session.webDialogOpen) {
                // The undo button sends the bare "undo" command with no argument. The 104dp bottom
                // padding lifts it clear of the chart's lower edge.
                CircleButton(
                    Icons.AutoMirrored.Filled.Undo,
                    "撤销",
                    Modifier.align(Alignment.BottomStart).padding(start = 6.dp, bottom = 104.dp),
                    iconOffsetY = 18.dp
                ) { session.send("undo") }
            }
            // The toast stays visible for as long as indicatorToast holds text; MainScreen clears it
            // after a while.
            indicatorToast.value?.let { text ->
                IndicatorAddedToast(text, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
            }
            // Only the last entry of firedAlerts is shown. Both callbacks dismiss it by id.
            // Opening it also expands the chart and sets the sheet to "alertLog". It ends before
            // the collapse button (40 dp and its 8 dp inset), so that stays in reach.
            session.firedAlerts.lastOrNull()?.let { alert ->
                AlertFiredBanner(
                    alert = alert,
                    onOpen = {
                        session.dismissFiredAlert(alert.id)
                        chartExpanded.value = true
                        sheet.value = "alertLog"
                    },
                    onDismiss = { session.dismissFiredAlert(alert.id) },
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp, end = 48.dp)
                )
            }
            // The loading veil wins over the access veil, so the "checking" gate is shown only
            // after pageReady becomes true.
            if (!session.pageReady) {
                ChartLoadingVeil(session, Modifier.align(Alignment.Center))
            } else if (session.accessGate == "checking") {
                AccessCheckingVeil()
            }
            // The status text comes after the veils, so it is drawn over them whenever it is
            // non-empty.
            if (session.status.isNotEmpty()) {
                Text(
                    session.status,
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = colors.primary,
                    fontSize = 15.sp
                )
            }
        }
        // onKind sends a symbol tap to the search panel and makes sure the period picker is
        // closed. Any other kind toggles the picker.
        ChartControls(
            session = session,
            width = this@RootContent.maxWidth,
            selection = scrub.value,
            onKind = { kind ->
                if (kind == ScrubKind.SYMBOL) {
                    periodPicker.value = false
                    panel(scrub, periodPicker, searchTarget, sheet, "search")
                } else {
                    periodPicker.value = !periodPicker.value
                }
            },
            onSelect = { kind ->
                periodPicker.value = false
                scrub.value = if (kind == ScrubKind.SYMBOL)
                    ChartScrubSelection.create(
                        kind,
                        selectedList?.symbols?.filterNot { it.startsWith("###") } ?: emptyList(),
                        chartProjection?.watchlistSymbol ?: symbol
                    )
                else
                    ChartScrubSelection.create(kind, periodValues, chartProjection?.resolution.orEmpty())
            },
            onMove = { distance ->
                val current = scrub.value ?: return@ChartControls false
                val next = current.moved(distance)
                (next.selected != current.selected).also { scrub.value = next }
            },
            onRelease = { cancelled ->
                val current = scrub.value
                scrub.value = null
                current?.released(cancelled)?.let { value ->
                    session.send(if (current.kind == ScrubKind.SYMBOL) "symbol" else "resolution", value)
                }
            },
            onOpenPanel = chartPanelAction(scrub, periodPicker, searchTarget, sheet),
            modifier = Modifier.padding(bottom = 5.dp)
        )
    }

    // This page is drawn over the still-composed chart column, and its opaque background hides the
    // invisible WebView. The empty pointerInput takes every touch, so none reaches the controls
    // underneath.
    if (!chartExpanded.value) {
        Box(
            Modifier
                .fillMaxSize()
                .background(colors.background)
                .pointerInput(Unit) {}
                .safeDrawingPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // Any page value other than WATCHLIST shows the menu. The watchlist's search passes
            // the selected list id, while the default search omits it.
            if (page.value == Page.WATCHLIST) {
                WatchlistPage(
                    session = session,
                    list = selectedList,
                    onSelect = { selectedListId.value = it },
                    onOpen = {
                        session.send("symbol", it)
                        chartExpanded.value = true
                    },
                    onSearch = { search(scrub, periodPicker, searchTarget, selectedList?.id) },
                    onDefaultSearch = { search(scrub, periodPicker, searchTarget) },
                    onAction = watchlistAction(session),
                    onRename = { listID, groupID, name ->
                        renaming.value = Triple(listID, groupID, name)
                    }
                )
            } else {
                MenuPage(
                    session = session,
                    onAction = menuAction(session, sheet),
                    onHelp = { showingHelp.value = true },
                    onAbout = { showingAbout.value = true },
                    onLogout = {
                        chartExpanded.value = true
                        session.logout()
                    }
                )
            }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MiniChartBar(session, symbol) { chartExpanded.value = true }
                Navigation(
                    current = page.value,
                    onSelect = { page.value = it },
                    onSearch = { panel(scrub, periodPicker, searchTarget, sheet, "search") },
                    onChart = { chartExpanded.value = true }
                )
            }
        }
    }

    // The picker needs a projection to know the current resolution. While chartProjection is null,
    // a true periodPicker shows nothing. The full-screen clickable, which has no indication,
    // closes the picker when the user taps outside it.
    if (periodPicker.value && chartProjection != null) {
        Box(
            Modifier
                .fillMaxSize()
                .clickable(remember { MutableInteractionSource() }, null) { periodPicker.value = false },
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each wheel selection sends "resolution" right away and leaves the picker open.
                WheelPicker(
                    values = periodValues,
                    selected = chartProjection.resolution,
                    onSelect = { session.send("resolution", it) },
                    modifier = Modifier
                        .size(Layout.wheelWidth, Layout.wheelHeight)
                        .shadow(18.dp, RoundedCornerShape(32.dp))
                        .clip(RoundedCornerShape(32.dp))
                        .background(colors.secondaryBackground)
                )
                Row(
                    Modifier
                        .height(38.dp)
                        .shadow(8.dp, CircleShape)
                        .clip(CircleShape)
                        .background(colors.secondaryBackground)
                        .clickable {
                            // The picker closes before the custom periods sheet opens, so the two
                            // are never shown together.
                            periodPicker.value = false
                            sheet.value = "customPeriods"
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Add, null, Modifier.size(16.dp), colors.primary)
                    Text(" 自定义周期", color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // The wheel is composed only while a scrub is active. onRelease clears scrub, which removes
    // it.
    scrub.value?.let {
        ScrubWheel(
            session = session,
            selection = it,
            modifier = Modifier.align(Alignment.Center)
        )
    }

    session.notice?.let { notice ->
        NoticeView(
            session = session,
            notice = notice,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .safeDrawingPadding()
                .padding(top = 60.dp)
        )
    }

    // A null value from onCommit means the rename was cancelled. renaming is cleared first in both
    // cases, so the overlay closes either way. The name is cut to 40 UTF-16 chars.
    renaming.value?.let { (listID, groupID, name) ->
        RenameGroupOverlay(
            initial = name,
            onCommit = { value ->
                renaming.value = null
                if (value != null) {
                    // For example, renaming group "g1" to "Tech" sends "watchlistGroup" with the
                    // string {"op":"rename","groupID":"g1","name":"Tech"} and the list id as the
                    // third argument.
                    session.send(
                        "watchlistGroup",
                        JSONObject()
                            .put("op", "rename")
                            .put("groupID", groupID)
                            .put("name", value.take(40))
                            .toString(),
                        listID
                    )
                }
            }
        )
    }
}
