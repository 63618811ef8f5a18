/*
 * Draws a modal bottom sheet whose height is an animated target minus a live drag offset. The
 * handle's gesture detector writes the remembered drag and expanded values, and the sheet's height
 * modifier reads them. Closing is left to the caller's close callback, which runs on back press, a
 * backdrop tap or a long downward drag.
 * DrawingPanel fills such a sheet with the drawing tools; each section below has its own
 * description.
 */
package com.gardero.android

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val FAVORITES = "\u6536\u85cf"
private const val TOOLS = "\u5de5\u5177"

// Bottom sheet over a dimmed backdrop; its height animates and follows drags on the handle.
@Composable fun PanelSheet(close: () -> Unit, fraction: Float = 0.665f, content: @Composable ColumnScope.() -> Unit) {
    // expanded picks between the two target heights, and drag holds the current handle drag in raw
    // pixels, positive downward.
    val colors = LocalShellColors.current; val density = LocalDensity.current; var expanded by remember { mutableStateOf(false) }; var drag by remember { mutableStateOf(0f) }
    // The system back gesture closes the sheet just as a backdrop tap does.
    BackHandler(onBack = close)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // With a maxHeight of 800dp, the default fraction gives 532dp, and expanded gives 760dp,
        // which leaves 40dp of backdrop visible.
        val targetHeight = if (expanded) maxHeight - 40.dp else maxHeight * fraction
        val sheetHeight by animateDpAsState(targetHeight, label = "sheet")
        // A null indication means no ripple, and any tap outside the sheet calls close.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(0.25f)).clickable(remember { MutableInteractionSource() }, null, onClick = close))
        // Dragging 100dp down from 532dp gives 432dp, and the height never drops below 120dp. The
        // empty clickable takes taps on the sheet so they never reach the backdrop.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height((sheetHeight - with(density) { drag.toDp() }).coerceAtLeast(120.dp)).clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp)).background(colors.background).clickable(remember { MutableInteractionSource() }, null) {} .navigationBarsPadding().imePadding()
        ) {
            // Drag handle: pulling down far enough closes the sheet, pulling up expands it
            Box(Modifier.fillMaxWidth().height(14.dp).pointerInput(Unit) { val threshold = with(density) { 70.dp.toPx() }; detectDragGestures(onDragEnd = { if (drag > threshold) close() else if (drag < -threshold) expanded = true; drag = 0f }, onDragCancel = { drag = 0f }, onDrag = { _, amount -> drag += amount.y }) }, contentAlignment = Alignment.Center) { Box(Modifier.size(36.dp, 5.dp).clip(CircleShape).background(colors.secondary.copy(0.5f))) }
            // Caller content sits below the handle, inside the system bar and keyboard padding.
            content()
        }
    }
}

/*
 * Shared pieces for full-screen overlay panels: a modal layer, a header with a centred title and a
 * close button, and a tinted glyph loaded by name. FullScreenLayer fills the screen and sends the
 * system back press to the caller's close callback. It also swallows taps, so nothing behind it
 * gets them. Callers keep the open or closed state and pass the same close to the layer and the
 * header, so back and the button act alike.
 */

@Composable
internal fun FullScreenLayer(close: () -> Unit, content: @Composable () -> Unit) {
    // While this layer is composed, a back press calls close in place of the default back action.
    BackHandler(onBack = close)
    Box(
        Modifier
            .fillMaxSize()
            // 任何浮层都是真正模态的：吞掉触摸，不让它落到背后的 K 线上。
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
    ) {
        content()
    }
}

@Composable
internal fun PanelHeader(title: String, close: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This balances the close button on the right, so the weight-1 title stays centred across
        // the row when that button is also 44dp wide.
        Spacer(Modifier.size(44.dp))
        Text(
            title,
            Modifier.weight(1f),
            color = colors.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        CircleButton(Icons.Filled.Close, "关闭", onClick = close)
    }
}

@Composable
internal fun DrawingGlyph(name: String, tint: Color, size: Dp = 30.dp) {
    val context = LocalContext.current
    // Keyed on name alone, so each name loads once; the tint is applied at draw time and needs no
    // reload.
    val bitmap = remember(name) { DrawingGlyphs.load(context, name) }
    // When load returns null nothing is drawn, and the glyph takes up no space.
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = Modifier.size(size),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

/*
 * Reads the saved tab and the hide and remove modes from a private preferences store, falling back
 * to defaults, and renders a sheet with a search field, a scrollable tab row and a content area.
 * The tool state and its loaded flag are filled by session.runDrawingPanel, which is launched once
 * with "state" and later with other commands from the tools page and the favourites switch. A
 * non-empty query hides the tab row and shows search results. Otherwise the chosen tab shows one
 * of three views: favourites grouped by category, the tools page, or a single category's grid.
 */
// Lays out the drawing sheet: its header, search field, tab row and the tools or
// favourites grid, and saves the chosen tab and modes to preferences.
@Composable
internal fun DrawingPanel(session: TradingSession, close: () -> Unit, selected: (String) -> Unit) {
    val colors = LocalShellColors.current
    val context = LocalContext.current
    // remember keeps one preferences handle across recompositions, so the chosen tab and modes
    // survive between openings of the sheet.
    val preferences = remember {
        context.getSharedPreferences("drawing-sheet", Context.MODE_PRIVATE)
    }
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val tabs = listOf("收藏", "工具") + DrawingTool.categories
    // The saved tab is read only on first composition; after that category.value is the source,
    // and each tab click writes it back. A saved tab name missing from tabs falls back to the
    // default category, so the content area never filters by a name that matches no tool.
    val category = remember { mutableStateOf(preferences.getString("tab", null)?.takeIf { it in tabs } ?: "趋势工具") }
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
    // Set when the first "state" load fails, which shows a retry row until a load succeeds.
    val loadFailed = remember { mutableStateOf(false) }
    // Recently picked tools (tool keys, newest first, at most 8), kept in the same store as the tab.
    val recent = remember { mutableStateOf(preferences.getString("recent", null)?.split(',')?.filter { it.isNotEmpty() }.orEmpty()) }
    // Picking a catalogue tool records it in recent before the key goes to selected; measure,
    // eraser and zoom are not catalogue tools and go straight through.
    val pick = remember(selected) {
        { key: String ->
            if (DrawingTool.named(key) != null) {
                recent.value = (listOf(key) + (recent.value - key)).take(8)
                preferences.edit().putString("recent", recent.value.joinToString(",")).apply()
            }
            selected(key)
        }
    }
    // Keyed on Unit, so the initial load runs once when the panel enters composition and is not
    // rerun when session changes.
    LaunchedEffect(Unit) {
        session.runDrawingPanel(scope, state, stateLoaded, "state", loadFailed)
    }
    PanelSheet(close) {
        PanelHeader("绘图", close)
        SearchField(
            query.value,
            "搜索",
            Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp).fillMaxWidth(),
            autofocus = false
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
                            .background(if (selectedTab) colors.secondaryBackground else Color.Transparent)
                            .clickable {
                                category.value = item
                                preferences.edit().putString("tab", item).apply()
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = if (selectedTab) colors.primary else colors.secondary,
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
        // A failed first load says so; the retry sends "state" again with the same holders.
        if (loadFailed.value) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("绘图工具状态读取失败", Modifier.weight(1f), color = colors.secondary, fontSize = 14.sp)
                SmallButton("重试") { session.runDrawingPanel(scope, state, stateLoaded, "state", loadFailed) }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The lambda is remembered per pick, scope and session; state and stateLoaded are
            // remembered holders with stable identity, so ToolTile still reads their current
            // values.
            val tile = remember(pick, scope, session) {
                { tool: DrawingTool ->
                    @Composable { ToolTile(tool, pick, scope, session, state, stateLoaded) }
                }
            }
            when {
                query.value.isNotEmpty() -> Grid(
                    DrawingTool.search(query.value).map(tile)
                )
                category.value == "收藏" -> {
                    // Recently picked tools lead the tab: a tap picks the tool again, and the star
                    // toggles its favourite.
                    if (recent.value.isNotEmpty()) {
                        Text(
                            "最近使用",
                            Modifier.padding(horizontal = 16.dp, vertical = 5.dp),
                            color = colors.secondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        LazyRow(Modifier.padding(bottom = 12.dp), contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Recent ids are looked up with DrawingTool.named. An unknown id returns
                            // early and leaves an empty item.
                            items(recent.value, key = { it }) { toolId ->
                                val tool = DrawingTool.named(toolId) ?: return@items
                                RecentToolTile(tool, favorite = tool.sdk in state.value.favorites, selected = recent.value.first() == tool.tool, onClick = { pick(tool.tool) }, onToggleFavorite = { session.runDrawingPanel(scope, state, stateLoaded, "favorite:${tool.sdk}") })
                            }
                        }
                    }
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
                                color = colors.secondary,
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
                            color = colors.secondary,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // The mode callbacks update local state and persist the new value; onAction forwards
                // whatever command string the page passes to runDrawingPanel with the same state
                // holders.
                category.value == "工具" -> ToolsPage(
                    st = state.value,
                    ready = stateLoaded.value,
                    hideMode = hideMode.value,
                    removeMode = removeMode.value,
                    setHideMode = {
                        hideMode.value = it
                        preferences.edit().putString("hideMode", it).apply()
                    },
                    setRemoveMode = {
                        removeMode.value = it
                        preferences.edit().putString("removeMode", it).apply()
                    },
                    onTap = pick,
                    onAction = { session.runDrawingPanel(scope, state, stateLoaded, it) }
                )
                else -> Grid(
                    DrawingTool.all.filter { it.category == category.value }.map(tile)
                )
            }
        }
        // The footer belongs only to the favourites tab and is hidden while searching.
        if (query.value.isEmpty() && category.value == "收藏") {
            Box(Modifier.fillMaxWidth().height(.5.dp).background(colors.separator))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.Draw,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.primary
                )
                Text(
                    "在图表上显示收藏",
                    Modifier.weight(1f).padding(start = 10.dp),
                    color = colors.primary,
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
                        checkedTrackColor = Green
                    )
                )
            }
        }
    }
}

/*
 * Draws one tile of a drawing-tool grid: a clickable card with a glyph and a label, a star in the
 * corner when the tool is a favourite, and a long-press menu that adds or removes the favourite.
 * The caller owns the favourite flag and both actions. The tile keeps only whether its own menu is
 * open, so the star and the menu label change only when the caller recomposes the tile with a new
 * favorite value.
 */
/**
 * A tap runs onClick. A long press may open the menu, and the menu's single item closes the menu
 * and then calls toggleFavorite.
 */
@Composable
@Suppress("DEPRECATION")
private fun ToolTile(
    tool: DrawingTool,
    favorite: Boolean,
    canOpenMenu: Boolean,
    onClick: () -> Unit,
    toggleFavorite: () -> Unit,
) {
    val colors = LocalShellColors.current
    // Each tile remembers its own flag, so only one tile's menu opens at a time, and the flag
    // resets when the tile leaves the composition.
    var menuExpanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The accessibility description strips newlines from the title, so a wrapped label reads
        // as one string; for example, "A\nB" becomes "AB", with no space.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(76.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(colors.secondaryBackground)
                .combinedClickable(
                    onClick = onClick,
                    // Long press opens the favourite menu only when allowed
                    onLongClick = { if (canOpenMenu) menuExpanded = true }
                )
                .semantics { contentDescription = tool.title.replace("\n", "") },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            DrawingGlyph(tool.tool, colors.primary)
            Text(
                text = tool.title,
                color = colors.primary,
                fontSize = 10.5.sp,
                lineHeight = 12.sp,
                maxLines = 3,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(start = 4.dp, top = 7.dp, end = 4.dp)
            )
        }

        // The star is drawn after the Column, so it sits on top of the card, and its own TopEnd
        // alignment overrides the Box's TopStart.
        if (favorite) Icon(
            Icons.Filled.Star,
            contentDescription = "已收藏",
            tint = Color(0xFFFF9500),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(13.dp)
        )
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            // The label switches between removing and adding, based on favorite at the time of
            // composition.
            DropdownMenuItem(
                text = { Text(if (favorite) "从收藏移除" else "添加到收藏") },
                onClick = {
                    menuExpanded = false
                    toggleFavorite()
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            )
        }
    }
}

/**
 * The tile as the drawing panel places it: the star shows when the tool's SDK name is among the
 * page's favourites, the menu opens only once the state has loaded, a tap reports the tool key
 * through selected, and the menu sends "favorite:<SDK name>", which toggles the favourite.
 */
@Composable
private fun ToolTile(
    tool: DrawingTool,
    selected: (String) -> Unit,
    scope: CoroutineScope,
    session: TradingSession,
    state: MutableState<DrawingToolsState>,
    loaded: MutableState<Boolean>,
) = ToolTile(
    tool,
    favorite = tool.sdk in state.value.favorites,
    canOpenMenu = loaded.value,
    onClick = { selected(tool.tool) },
    toggleFavorite = { session.runDrawingPanel(scope, state, loaded, "favorite:${tool.sdk}") },
)

/** A recently picked tool in the favourites tab's row: glyph, one-line title and a star button. */
@Composable
private fun RecentToolTile(tool: DrawingTool, favorite: Boolean, selected: Boolean, onClick: () -> Unit, onToggleFavorite: () -> Unit) {
    val colors = LocalShellColors.current
    // A fixed 136dp width keeps the tiles uniform inside the LazyRows, and long labels are
    // ellipsized to one line.
    Row(
        modifier = Modifier.width(136.dp).clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick).background(colors.secondaryBackground).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon takes the accent colour when this tool is the last one picked.
        DrawingGlyph(tool.tool, if (selected) colors.accent else colors.primary, 18.dp)
        Text(tool.title.replace("\n", ""), color = colors.primary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The star sits in its own clickable Box, so taps on it go to onToggleFavorite rather than
        // the tile's onClick.
        Box(Modifier.clickable(onClick = onToggleFavorite).padding(4.dp)) {
            Icon(if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder, "切换收藏", Modifier.size(14.dp), tint = if (favorite) Color(0xFFFF9500) else colors.secondary)
        }
    }
}

/*
 * Renders a four-column grid of drawing-tool tiles from a state snapshot. ToolsPage works out
 * titles, icons and highlight flags from DrawingToolsState and the current hide and remove modes.
 * It wraps each ActionTile in a lambda and hands the list to ActionGrid, which lays the items out in
 * rows and puts each one inside a Tile. Taps go back up only as string keys through onTap or
 * onAction, so the caller must pass in new state before any tile changes. When ready is false,
 * every tile is disabled.
 */
@Composable
private fun ActionGrid(items: List<@Composable () -> Unit>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // chunked(4) makes rows of at most four items, so nine tiles become rows of 4, 4 and 1,
        // and an empty list draws no rows.
        items.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { Tile(it, modifier = Modifier.weight(1f)) }
                // A short row is filled with weighted spacers so each tile keeps a quarter of the
                // width; a last row with one tile gets three spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun Tile(content: @Composable (() -> Unit), modifier: Modifier = Modifier) {
    // The minimum height of 62dp keeps rows even when one tile carries an option chevron and
    // another does not.
    Box(
        modifier.heightIn(min = 62.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF2A2E39)).border(1.dp, Color(0xFF2A2E39), RoundedCornerShape(10.dp)).padding(2.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

@Composable
private fun ToolsPage(
    st: DrawingToolsState, ready: Boolean, hideMode: String, removeMode: String,
    setHideMode: (String) -> Unit, setRemoveMode: (String) -> Unit,
    onTap: (String) -> Unit, onAction: (String) -> Unit
) {
    // An unknown hideMode, including "hideDrawings", falls back to the hide-drawings title and
    // icon.
    val hideTitle = mapOf("hideIndicators" to "隐藏指标", "hideAll" to "隐藏所有")[hideMode] ?: "隐藏绘图"
    val hideIcon = mapOf("hideIndicators" to "hideAllIndicators", "hideAll" to "hideAllDrawings")[hideMode] ?: "hideAllDrawingTools"
    // In "hideAll" mode the tile is highlighted only when both drawings and indicators are hidden.
    val hideSelected = when (hideMode) {
        "hideIndicators" -> st.indicatorsHidden
        "hideAll" -> st.drawingsHidden && st.indicatorsHidden
        else -> st.drawingsHidden
    }
    val removeTitle = mapOf("removeDrawings" to "移除绘图", "removeIndicators" to "移除指标")[removeMode] ?: "移除所有对象"
    // isStrongMagnet picks both the title and the icon, so the two always match.
    val isStrongMagnet = st.magnetMode == "strong"
    val magnetTitle = if (isStrongMagnet) "强磁铁" else "弱磁铁"
    val magnetIcon = if (isStrongMagnet) "strongMagnet" else "magnet"
    // The hide and remove tiles send their current mode as the action key, so a tap runs whichever
    // variant is picked in the menu. The magnet menu reports a choice through onAction as, for
    // example, "magnetMode:strong", not through a setter. Zoom-out also needs canZoomOut.
    ActionGrid(listOf(
        { ActionTile("测量", "measure", false, ready, null, { onTap("measure") }) },
        { ActionTile("橡皮擦", "eraser", false, ready, null, { onTap("eraser") }) },
        { ActionTile("继续绘图", if (st.stayInDrawingMode) "drawginmodeActive" else "drawginmode", st.stayInDrawingMode, ready, null, { onAction("stayInDrawingMode") }) },
        { ActionTile(hideTitle, hideIcon + if (hideSelected) "Active" else "", hideSelected, ready, Options("隐藏", listOf("hideDrawings" to "隐藏绘图", "hideIndicators" to "隐藏指标", "hideAll" to "隐藏所有"), hideMode, setHideMode), { onAction(hideMode) }) },
        { ActionTile("锁定所有绘图", if (st.lockAll) "lockAllDrawingsActive" else "lockAllDrawings", st.lockAll, ready, null, { onAction("lockAll") }) },
        { ActionTile(magnetTitle, magnetIcon, st.magnet != "off", ready, Options("磁铁", listOf("weak" to "弱磁铁", "strong" to "强磁铁"), st.magnetMode) { onAction("magnetMode:$it") }, { onAction("magnet") }) },
        { ActionTile(removeTitle, "removeAllDrawingTools", false, ready, Options("移除", listOf("removeDrawings" to "移除绘图", "removeIndicators" to "移除指标", "removeAll" to "移除所有对象"), removeMode, setRemoveMode), { onAction(removeMode) }) },
        { ActionTile("放大", "zoom", false, ready, null, { onTap("zoom") }) },
        { ActionTile("缩小", "zoom-out", false, ready && st.canZoomOut, null, { onAction("zoomOut") }) },
    ))
}

/*
 * Draws one rounded action tile: a glyph above a label, both tinted by the tile's selected and
 * enabled state from the shell palette. Tapping the tile calls onClick. When options are
 * supplied, a narrow trailing button sets a remembered flag that opens a dropdown, and picking an
 * entry closes the menu before passing that entry's value to options.choose. With enabled
 * false, both the tile and the options button ignore taps.
 */
/** A tile showing a glyph above its label; with [options] it also gets a button that opens a
    dropdown menu of choices. */
@Composable
private fun ActionTile(
    label: String,
    icon: String,
    selected: Boolean = false,
    enabled: Boolean = true,
    options: Options? = null,
    onClick: () -> Unit,
) {
    // The palette comes from the composition local, so the tile uses whatever colours an enclosing
    // provider sets.
    val colors = LocalShellColors.current
    // The open flag is remembered per tile, so it survives recomposition, and each tile starts
    // with its menu closed.
    var menuExpanded by remember { mutableStateOf(false) }
    // Selected is tested first, so a selected tile always uses the background colour even when not
    // enabled. For example, selected false and enabled false gives secondary at half alpha.
    val content = when {
        selected -> colors.background
        enabled -> colors.primary
        else -> colors.secondary.copy(alpha = 0.5f)
    }
    // The fill inverts when selected: a primary fill behind background-coloured content.
    // Disabled tiles still expose their label and selection to accessibility.
    Box(
        Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) colors.primary else colors.secondaryBackground)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The glyph is requested by "action-" plus icon and shares the label's content colour.
            DrawingGlyph("action-$icon", content)
            // The label wraps to at most two lines to fit the fixed 76 dp height.
            Text(
                label,
                Modifier.padding(top = 7.dp),
                color = content, fontSize = 10.5.sp, textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }

        // Separate options button at the end of the tile; it opens the menu of choices.
        if (options != null) {
            // The button is declared after the Column, so it sits on top of it. Its own clickable
            // takes taps in its 26 by 44 dp area, so those taps open the menu instead of calling
            // onClick.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 2.dp)
                    .width(26.dp)
                    .height(44.dp)
                    .clickable(enabled = enabled) { menuExpanded = true }
                    .semantics { contentDescription = "${label}选项" },
                contentAlignment = Alignment.Center,
            ) {
                // The tint flips with selection so the icon stays visible against either fill.
                Icon(
                    Icons.Filled.MoreVert, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (selected) colors.background else colors.primary,
                )
                // The menu is placed inside the small button box so it anchors there. Dismissing
                // it only clears the flag.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                    // Each entry is a (value, text) pair, and the check mark appears only where
                    // the value equals options.value. An empty list gives an empty menu.
                    options.items.forEach { (value, item) ->
                        DropdownMenuItem(
                            text = { Text(item) },
                            onClick = { menuExpanded = false; options.choose(value) },
                            leadingIcon = if (value == options.value) {
                                { Icon(Icons.Filled.Check, contentDescription = null) }
                            } else null,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Backs a drawing-tools panel: small accessors over Compose MutableState, a launcher that runs a
 * named session operation off the caller's thread, and a three-column grid. `runDrawingPanel` is
 * the only path here that updates the shared `tools` and `loaded` states, which it changes only
 * after the session returns a result.
 */
private fun MutableState<String>.readText19() = value

private fun MutableState<String>.readText22() = value

private fun MutableState<String>.readText25() = value

private fun MutableState<String>.readText28() = value

private fun MutableState<DrawingToolsState?>.readToolsState() = value

private fun MutableState<Boolean>.readLoaded() = value

/**
 * `loaded` is only ever set to true in this file, so once set it stays set for later failed calls.
 */
private fun MutableState<Boolean>.setLoaded(value: Boolean) {
    this.value = value
}

private fun MutableState<DrawingToolsState>.setToolsState(value: DrawingToolsState) {
    this.value = value
}

/**
 * Sends one drawingTools op and stores the state the page answers with. A failed "state" load sets
 * [failed] (cleared by the next success); a failed op shows a notice.
 */
internal fun TradingSession.runDrawingPanel(
    scope: CoroutineScope,
    tools: MutableState<DrawingToolsState>,
    loaded: MutableState<Boolean>,
    operation: String,
    failed: MutableState<Boolean>? = null
) {
    // The work runs in the caller's scope, so cancelling that scope drops any pending result.
    scope.launch {
        val next = drawingTools(operation)
        if (next != null) {
            tools.setToolsState(next)
            loaded.setLoaded(true)
            failed?.value = false
        } else if (operation != "state") {
            notice = "操作暂未完成，请稍后重试。"
        } else {
            failed?.value = true
        }
    }
}

// Lays the items out three per row; short rows are filled with empty weighted spacers.
@Composable
private fun Grid(items: List<@Composable () -> Unit>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        items.chunked(3).forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        item()
                    }
                }
                // With 7 items the rows hold 3, 3 and 1, so the last row gets 2 spacers and its
                // single cell keeps a one-third width.
                repeat(3 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
