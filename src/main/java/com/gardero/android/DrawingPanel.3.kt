/*
 * Reads the saved tab and the hide and remove modes from a private preferences store, falling back
 * to defaults, and renders a sheet with a search field, a scrollable tab row and a content area.
 * The tool state and its loaded flag are filled by session.runDrawingPanel, which is launched once
 * with "state" and later with other commands from the tools page and the favourites switch. A
 * non-empty query hides the tab row and shows search results. Otherwise the chosen tab shows one
 * of three views: favourites grouped by category, the tools page, or a single category's grid.
 */
package com.gardero.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out the drawing sheet: its header, search field, tab row and the tools or
// favourites grid, and saves the chosen tab and modes to preferences.
@Composable
fun DrawingPanel(session: TradingSession, close: () -> Unit, selected: (String) -> Unit) {
    val tokens = LocalShellColors.current
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions, so the chosen tab and modes
    // survive between openings of the sheet.
    val preferences = remember {
        context.getSharedPreferences("drawing-sheet", Context.MODE_PRIVATE)
    }
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // The saved tab is read only on first composition; after that category.value is the source,
    // and each tab click writes it back.
    val category = remember { mutableStateOf(preferences.getString("tab", null) ?: "趋势工具") }
    val hideMode = remember {
        mutableStateOf(preferences.getString("hideMode", null) ?: "hideDrawings")
    }
    val removeMode = remember {
        mutableStateOf(preferences.getString("removeMode", null) ?: "removeAll")
    }
    // state starts as an empty DrawingToolsState and stateLoaded as false until runDrawingPanel
    // fills them; the favourites hint and the switch wait on stateLoaded, so an unloaded list is
    // not shown as an empty one.
    val state = remember { mutableStateOf(DrawingToolsState()) }
    val stateLoaded = remember { mutableStateOf(false) }
    val tabs = listOf("收藏", "工具") + DrawingTool.categories
    // A saved tab name missing from tabs falls back to the default category, so the content area
    // never filters by a name that matches no tool.
    if (category.value !in tabs) {
        category.value = "趋势工具"
    }
    // Keyed on Unit, so the initial load runs once when the panel enters composition and is not
    // rerun when session changes.
    LaunchedEffect(Unit) {
        session.runDrawingPanel(scope, state, stateLoaded, "state")
    }
    PanelSheet(close) {
        PanelHeader("绘图", close)
        SearchField(
            query.value,
            "搜索",
            Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp).fillMaxWidth(),
            large = false
        ) {
            query.value = it
        }
        // The tab row appears only without a query, because search results cover every tool
        // regardless of tab.
        if (query.value.isEmpty()) {
            val tabScroll = rememberScrollState()
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(tabScroll)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                tabs.forEach { item ->
                    val selectedTab = category.value == item
                    Text(
                        item,
                        Modifier
                            .clip(CircleShape)
                            .background(if (selectedTab) tokens.secondaryBackground else Color.Transparent)
                            .clickable {
                                category.value = item
                                preferences.edit().putString("tab", item).apply()
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selectedTab) tokens.primary else tokens.secondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // This effect sits inside the query check, so it runs again each time the query is
            // cleared and the row re-enters composition.
            LaunchedEffect(Unit) {
                // Bring the saved tab into view when the sheet opens.
                val index = tabs.indexOf(category.value)
                if (index > 0) {
                    // The offset assumes tabs are spread evenly over the scroll range; with 6
                    // tabs, maxValue 500 and index 3, it scrolls to 500 * 3 / 5 = 300. The product
                    // is taken as a Long before dividing, and index 0 is skipped because the row
                    // already starts there.
                    tabScroll.scrollTo((tabScroll.maxValue.toLong() * index / (tabs.size - 1)).toInt())
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The lambda is remembered per selected, scope and session; state and stateLoaded are
            // remembered holders with stable identity, so ToolTile still reads their current
            // values.
            val tile = remember(selected, scope, session) {
                { tool: DrawingTool ->
                    @Composable { ToolTile(tool, selected, scope, session, state, stateLoaded) }
                }
            }
            when {
                query.value.isNotEmpty() -> Grid(
                    DrawingTool.search(query.value).map(tile)
                )
                category.value == "收藏" -> {
                    // favorites holds SDK names; mapNotNull drops any name that withSdkName cannot
                    // resolve to a tool.
                    val favoriteTools = state.value.favorites.mapNotNull { DrawingTool.withSdkName(it) }
                    // Groups are emitted in DrawingTool.categories order, and a favourite whose
                    // category is not in that list is not shown.
                    DrawingTool.categories.forEach { group ->
                        val items = favoriteTools.filter { it.category == group }
                        if (items.isNotEmpty()) {
                            Text(
                                group,
                                Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
                                color = tokens.secondary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Grid(items.map(tile))
                        }
                    }
                    // The hint waits for the load, so it never flashes while favorites is still
                    // the initial empty value.
                    if (stateLoaded.value && favoriteTools.isEmpty()) {
                        Text(
                            "长按任一工具可添加到收藏",
                            Modifier.fillMaxWidth().padding(top = 40.dp),
                            color = tokens.secondary,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The mode callbacks update local state and persist the new value; run forwards
                // whatever command string the page passes to runDrawingPanel with the same state
                // holders.
                category.value == "工具" -> ToolsPage(
                    state = state.value,
                    loaded = stateLoaded.value,
                    hideMode = hideMode.value,
                    removeMode = removeMode.value,
                    onHideMode = {
                        hideMode.value = it
                        preferences.edit().putString("hideMode", it).apply()
                    },
                    onRemoveMode = {
                        removeMode.value = it
                        preferences.edit().putString("removeMode", it).apply()
                    },
                    selected = selected,
                    run = { session.runDrawingPanel(scope, state, stateLoaded, it) }
                )
                else -> Grid(
                    DrawingTool.all.filter { it.category == category.value }.map(tile)
                )
            }
        }
        // The footer belongs only to the favourites tab and is hidden while searching.
        if (query.value.isEmpty() && category.value == "收藏") {
            Box(Modifier.fillMaxWidth().height(.5.dp).background(tokens.separator))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.Draw,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tokens.primary
                )
                Text(
                    "在图表上显示收藏",
                    Modifier.weight(1f).padding(start = 10.dp),
                    color = tokens.primary,
                    fontSize = 15.sp
                )
                // The switch never sets favoritesBar itself; toggling sends "favoritesBar" to
                // runDrawingPanel, and the shown value changes only once state is updated. It
                // stays disabled until the first load finishes.
                Switch(
                    state.value.favoritesBar,
                    onCheckedChange = {
                        session.runDrawingPanel(scope, state, stateLoaded, "favoritesBar")
                    },
                    enabled = stateLoaded.value,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = Color(0xFF34C759)
                    )
                )
            }
        }
    }
}
