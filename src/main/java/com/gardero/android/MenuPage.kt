/*
 * The menu page shown while the chart is collapsed (account, the tool tiles, help, about and
 * logout), the mini chart bar above the page switcher with the preview prices the page sends while
 * the chart is hidden, and Navigation, the switcher between the watchlist and menu pages with
 * buttons for search and the chart.
 */
package com.gardero.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tiles report their keys through onAction (the layout and template tiles as the sheet keys
 * "layouts" and "templates"; loading the cloud's charts as "discard" once confirmed); the rows
 * open help, about, the account and logout.
 */
@Composable
internal fun MenuPage(
    session: TradingSession,
    onAction: (String) -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    onLogout: () -> Unit
) {
    val colors = LocalShellColors.current
    val account = session.account
    val signedIn = account?.signedIn == true
    // The layout and template tiles raise a flag, handed on as the key of the sheet they open.
    val layoutSheet = remember { mutableStateOf(false) }
    val templateSheet = remember { mutableStateOf(false) }
    val confirmingDiscard = remember { mutableStateOf(false) }
    // Each flag is the key of its effect: a tile sets it true, the effect reports the sheet key
    // and sets it back to false. Because of the reset, the next tap changes the key again and
    // opens the sheet again; a flag left true would ignore later taps.
    LaunchedEffect(layoutSheet.value) { if (layoutSheet.value) onAction("layouts").also { layoutSheet.value = false } }
    LaunchedEffect(templateSheet.value) { if (templateSheet.value) onAction("templates").also { templateSheet.value = false } }
    // The first lambda closes the prompt without acting. The trailing one closes it and reports
    // "discard", so the cloud's charts load only after the user confirms.
    if (confirmingDiscard.value) {
        DiscardCloudConfirm({ confirmingDiscard.value = false }) {
            confirmingDiscard.value = false
            onAction("discard")
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 150.dp)) {
        Text("菜单", Modifier.padding(start = 4.dp, top = 12.dp, bottom = 12.dp), color = colors.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // Signed in, the row opens the account panel; otherwise the sign-in sheet.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(colors.secondaryBackground)
                .clickable { if (signedIn) session.accountPanelVisible = true else session.openAccountScreen(AccountScreen.LOGIN) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.AccountCircle, null, Modifier.size(36.dp), colors.secondary)
            Column(Modifier.padding(start = 12.dp)) {
                // The name shows only when signed in and non-empty. A signed-in account with an
                // empty name reads "已登录", and a null or signed-out account reads "登录 / 注册".
                Text(account?.displayName?.takeIf { signedIn && it.isNotEmpty() } ?: if (signedIn) "已登录" else "登录 / 注册", color = colors.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The "未登录" fallback applies only when the account or its caption is null, so a
                // signed-out account's own caption still shows here.
                Text(account?.caption ?: "未登录", color = colors.secondary, fontSize = 12.sp)
            }
        }
        Section("文件")
        // The cloud tile joins the five file tiles only while session.hasUnsavedCharts. It gets
        // the confirmation flag rather than onAction, so it can only raise the prompt above.
        Grid(
            3, 8.dp, Modifier,
            listOf<@Composable () -> Unit>(
                { FileTilesOpenChart(onAction).Content() }, { SaveTile(session, onAction) }, { ChartSettingsTile(onAction) },
                { LayoutSettingsTile(layoutSheet) }, { FileTilesTemplateSheet(templateSheet).Content() }
            ) + if (session.hasUnsavedCharts) listOf { FileTilesCloudDownload(confirmingDiscard).Content() } else emptyList()
        )
        Section("工具")
        // Unlike the layout and template tiles, every tool tile reports its key through onAction
        // directly.
        Grid(
            4, 8.dp, Modifier,
            listOf(
                { IndicatorsTile(onAction) }, { CompareTile(onAction) }, { AlertsTile(onAction) }, { ThemeTile(onAction) },
                { UndoTile(onAction) }, { RedoTile(onAction) }, { DeleteSelectedTile(onAction) }
            )
        )
        // The empty title adds no text but keeps the section's top spacing before the rows.
        Section("")
        MenuRow("使用帮助", colors.primary, onHelp)
        MenuRow("关于", colors.primary, onAbout)
        // Logout is offered only when signed in, drawn in red.
        if (signedIn) MenuRow("退出登录", Color(0xFFEF5350), onLogout)
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp), color = LocalShellColors.current.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun MenuRow(title: String, color: Color, onClick: () -> Unit) {
    Text(
        title,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 14.dp),
        color = color,
        fontSize = 16.sp
    )
}

/**
 * The chart's symbol with its quote and preview line, above the page switcher; a tap opens the
 * chart again.
 */
@Composable
internal fun MiniChartBar(session: TradingSession, symbol: String, onOpen: () -> Unit) {
    val colors = LocalShellColors.current
    // The quote may be null; priceLabel, changeLabel and changeColor each receive it as it is.
    val quote = shownQuote(session, symbol)
    val tone = changeColor(quote?.changePercent, colors)
    Row(
        Modifier.fillMaxWidth().height(56.dp).glass(RoundedCornerShape(18.dp), colors)
            .clickable(onClickLabel = "打开图表", onClick = onOpen).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(mobileSymbolLabel(symbol).ifEmpty { "—" }, color = colors.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            symbolName(session.projection, symbol)?.let { Text(it, color = colors.secondary, fontSize = 11.sp, maxLines = 1) }
        }
        val prices = session.preview.prices
        Canvas(Modifier.weight(1f).height(30.dp)) {
            // Null prices are dropped, but each point keeps its place in the full list, so gaps
            // keep their x positions. With five prices and the third null, the points sit at 0,
            // 0.25, 0.75 and 1 of the width, and the line runs straight across the gap.
            val points = prices.withIndex().filter { it.value != null }
            // At least two points also means prices.size is at least 2, so the division by
            // prices.size - 1 below is never by zero.
            if (points.size < 2) return@Canvas
            val low = points.minOf { it.value!! }
            // For a flat series the span would be 0. It falls back to 1.0, so every point has
            // price - low = 0 and lies on the bottom edge.
            val span = (points.maxOf { it.value!! } - low).takeIf { it > 0 } ?: 1.0
            val path = Path()
            points.forEachIndexed { n, (index, price) ->
                val at = Offset(size.width * index / (prices.size - 1), (size.height * (1 - (price!! - low) / span)).toFloat())
                if (n == 0) path.moveTo(at.x, at.y) else path.lineTo(at.x, at.y)
            }
            // The 1.5dp stroke is converted to pixels in the draw scope's density.
            drawPath(path, tone, style = Stroke(1.5.dp.toPx()))
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(priceLabel(quote), color = colors.primary, fontSize = 15.sp)
            // changeLabel may give null; an empty text keeps the column's two-line layout.
            Text(changeLabel(quote) ?: "", color = tone, fontSize = 12.sp)
        }
    }
}

/** Switches between the two pages; search and chart are plain buttons beside them. */
@Composable
internal fun Navigation(current: Page, onSelect: (Page) -> Unit, onSearch: () -> Unit, onChart: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        Modifier.fillMaxWidth().height(60.dp).glass(RoundedCornerShape(30.dp), colors).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the two page tabs are selectable with the tab role and can show as selected. Search
        // and chart pass false, so they never take the accent tint.
        NavItem("自选", Icons.Filled.StarOutline, current == Page.WATCHLIST, Modifier.selectable(current == Page.WATCHLIST, role = Role.Tab) { onSelect(Page.WATCHLIST) })
        NavItem("菜单", Icons.Filled.Menu, current == Page.MENU, Modifier.selectable(current == Page.MENU, role = Role.Tab) { onSelect(Page.MENU) })
        NavItem("搜索", Icons.Filled.Search, false, Modifier.clickable(role = Role.Button, onClick = onSearch))
        NavItem("图表", Icons.AutoMirrored.Filled.ShowChart, false, Modifier.clickable(role = Role.Button, onClick = onChart))
    }
}

@Composable
private fun RowScope.NavItem(title: String, icon: ImageVector, selected: Boolean, modifier: Modifier) {
    val colors = LocalShellColors.current
    // The caller's modifier comes first in the chain, so its click or selection area covers the
    // whole weighted cell, padding included.
    Column(modifier.weight(1f).padding(vertical = 4.dp).clip(RoundedCornerShape(13.dp)), horizontalAlignment = Alignment.CenterHorizontally) {
        // One tint serves both icon and label: accent when selected, secondary otherwise.
        val tint = if (selected) colors.accent else colors.secondary
        Icon(icon, null, Modifier.size(22.dp), tint)
        Text(title, color = tint, fontSize = 11.sp)
    }
}
