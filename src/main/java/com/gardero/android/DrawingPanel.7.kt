/*
 * Compose pieces for a drawing-tools panel: a bottom sheet and a full-screen layer that both
 * dismiss on tap, a header row, tinted glyph images, and a scrolling tools page. ToolsPage only
 * reads a DrawingToolsState and reports every interaction through string callbacks. For drawing
 * tools, a bare tool id means select, while "toggle-favorite:<id>" and "expand:<key>" carry the
 * other two actions, so the handler of onDrawingToolClick has to tell them apart by prefix. Tiles
 * sit either in horizontal LazyRows or in the two-column Grid, and each ActionTile keeps its own
 * remembered highlight flag.
 */
package com.gardero.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PanelSheet(onDismiss: () -> Unit, elevation: Float = 22f, content: @Composable ColumnScope.() -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 74% of the available height, capped at 560dp. For example, a maxHeight
        // of 900dp gives 666dp, which is capped to 560dp, while 600dp gives 444dp.
        val sheetHeight = if (maxHeight * 0.74f > 560.dp) 560.dp else maxHeight * 0.74f
        // The whole Surface is clickable, so any tap on the sheet that no child consumes calls
        // onDismiss.
        Surface(
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth()
                .height(sheetHeight)
                .clickable(onClick = onDismiss),
            shape = RoundedCornerShape(26.dp),
            color = Color(0xFF0E1116),
            border = BorderStroke(1.dp, Color(0xFF1C222B)),
            shadowElevation = elevation.dp,
        ) {
            Column(modifier = Modifier.padding(14.dp), content = content)
        }
    }
}

@Composable
fun FullScreenLayer(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // The opaque background covers the screen, and the full-size clickable sends any tap that
    // content does not handle to onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0E12))
            .clickable(onClick = onDismiss),
    ) {
        content()
    }
}

@Composable
fun PanelHeader(title: String, onClose: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the title all the leftover width, which keeps the Close button pinned to
        // the end of the row.
        Text(title, color = Color(0xFFE6EAF0), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TertiaryButton("Close", GardeRoGlyph.CLEAR, size = 16f, color = 0xFFA9B2BE, onClick = onClose)
    }
}

@Composable
fun DrawingGlyph(symbol: String, color: Long, size: Dp = 18.dp) {
    // The symbol string doubles as the accessibility description, so screen readers announce it as
    // is.
    Image(
        painter = rememberGardeRoPainter(symbol, color),
        contentDescription = symbol,
        modifier = Modifier.size(size),
    )
}

@Composable
private fun ToolsPage(
    drawingTools: DrawingToolsState,
    replayAvailable: Boolean,
    replayStatus: String,
    protectionStatus: String,
    onDrawingToolClick: (String) -> Unit,
    onReplayClick: (String?) -> Unit,
    onProtectionClick: (String?) -> Unit,
    onTemplateClick: (String?) -> Unit,
) {
    // The whole page scrolls vertically as one column, and each LazyRow inside it scrolls
    // horizontally on its own.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        PanelHeader("Tools", onClose = {})
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Favorites", color = Color.White, fontWeight = FontWeight.Bold)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lazy keys must be unique within a row, so favoriteTools must not hold the same
                // id twice. Every tile here is drawn with a filled star.
                items(drawingTools.favoriteTools, key = { it.id }) { tool ->
                    ToolTile(tool, favorite = true, selected = drawingTools.selectedId == tool.id, onClick = { onDrawingToolClick(tool.id) }, onToggleFavorite = { onDrawingToolClick("toggle-favorite:${tool.id}") })
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A category chip shows the lock glyph and selected styling only when its key
                // equals expandedCategory. Clicking it sends "expand:<key>" and leaves what that
                // does to the handler.
                items(DRAWING_CATEGORIES, key = { it.key }) { category ->
                    SecondaryPill(
                        title = category.label,
                        symbol = if (drawingTools.expandedCategory == category.key) GardeRoGlyph.TOOL_LOCK else GardeRoGlyph.TOOL_WINDOWS,
                        selected = drawingTools.expandedCategory == category.key,
                        onClick = { onDrawingToolClick("expand:${category.key}") },
                    )
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Recent ids are looked up in DrawingTool.All. An unknown id returns early and
                // leaves an empty item, and recent tiles always draw the outline star.
                items(drawingTools.recentIds, key = { it }) { toolId ->
                    val tool = DrawingTool.All.firstOrNull { it.id == toolId } ?: return@items
                    ToolTile(tool, favorite = false, selected = drawingTools.selectedId == tool.id, onClick = { onDrawingToolClick(tool.id) }, onToggleFavorite = { onDrawingToolClick("toggle-favorite:$toolId") })
                }
            }
            // The full tool grid appears only while a category is expanded. If the key has no
            // entry in DRAWING_CATEGORIES, the heading falls back to "Drawing tools".
            drawingTools.expandedCategory?.let { category -> Column {
                Text("${DRAWING_CATEGORIES.firstOrNull { it.key == category }?.label ?: "Drawing"} tools", color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Grid(
                    items = DrawingTool.All.filter { it.category == category }.map<DrawingTool, @Composable () -> Unit> { tool ->
                        {
                            ToolTile(tool, tool.id in drawingTools.favoriteIds, selected = drawingTools.selectedId == tool.id, onClick = { onDrawingToolClick(tool.id) }, onToggleFavorite = { onDrawingToolClick("toggle-favorite:${tool.id}") })
                        }
                    },
                )
            } }
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Actions", color = Color.White, fontWeight = FontWeight.Bold)
            // Only Replay can be disabled, through replayAvailable. All tiles pass selected =
            // false, so their cyan title comes only from their own pressed flag. The template
            // callback receives null or a preset key string.
            Grid(
                items = listOf<@Composable () -> Unit>(
                    { ActionTile("Replay", replayStatus, replayAvailable, false, Options(GardeRoGlyph.TOOL_PLAY, "#55D6E8"), { onReplayClick(null) }) },
                    { ActionTile("Protection", protectionStatus, true, false, Options(GardeRoGlyph.TOOL_SHIELDCHECK, "#FFC857"), { onProtectionClick(null) }) },
                    { ActionTile("Map layout", "Scenario map", true, false, Options(GardeRoGlyph.TOOL_MAP, "#8BE9FD"), { onTemplateClick(null) }) },
                    { ActionTile("Boss action", "Trade-action presets", true, false, Options(GardeRoGlyph.TOOL_LIGHTNING, "#FF5370"), { onTemplateClick("proGodPatch") }) },
                    { ActionTile("Market tape", "YM / ES / NQ / DXY / Crypto", true, false, Options(GardeRoGlyph.TOOL_TREND, "#82E1A1"), { onTemplateClick("quickBuySetup") }) },
                ),
            )
        }
    }
}

@Composable
private fun Grid(items: List<@Composable () -> Unit>) {
    // Items are split into rows of two. The five action tiles become rows of 2, 2 and 1, and the
    // last row gets an empty weighted Box so its single tile stays half width instead of
    // stretching.
    items.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) { row[0]() }
            if (row.size > 1) Box(Modifier.weight(1f)) { row[1]() } else Box(Modifier.weight(1f))
        }
    }
}

@Composable
private fun ToolTile(tool: DrawingTool, favorite: Boolean, selected: Boolean, onClick: () -> Unit, onToggleFavorite: () -> Unit) {
    // A fixed 136dp width keeps the tiles uniform inside the LazyRows, and long labels are
    // ellipsized to one line.
    Row(
        modifier = Modifier.width(136.dp).clickable(onClick = onClick).background(Color(0xFF1B2026), RoundedCornerShape(18.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is cyan when this tool is the selected one and light grey otherwise.
        DrawingGlyph(tool.iconSymbol, if (selected) 0xFF55D6E8 else 0xFFDCE2EB, 18.dp)
        Text(tool.label, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // The star sits in its own clickable Box, so taps on it go to onToggleFavorite rather than
        // the tile's onClick.
        Box(Modifier.clickable(onClick = onToggleFavorite).padding(4.dp)) {
            DrawingGlyph(if (favorite) GardeRoGlyph.TOOL_STAR else GardeRoGlyph.TOOL_STAR_OUTLINE, if (favorite) 0xFFFFC857 else 0xFFA9B2BE, 14.dp)
        }
    }
}

@Composable
private fun ActionTile(title: String, subtitle: String, enabled: Boolean, selected: Boolean, options: Options, onClick: (() -> Unit)? = null) {
    // Highlight flips on each click of the tile.
    var pressed by remember { mutableStateOf(false) }
    // The pressed flag is remembered per tile instance. It survives recomposition but resets when
    // the tile leaves composition, and nothing in the tools state drives it.
    val tint = if (selected || pressed) 0xFF55D6E8 else 0xFFF8FAFC
    // Clicks are enabled only when enabled is true and onClick is not null. A disabled tile
    // therefore ignores taps, and its highlight never flips.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(Color(0xFF151A20), RoundedCornerShape(26.dp))
            .border(1.dp, Color(0xFF262D38), RoundedCornerShape(26.dp))
            .clickable(enabled = enabled && onClick != null, onClick = {
                pressed = !pressed
                onClick?.invoke()
            })
            .padding(18.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // The accent is a hex string such as "#55D6E8", and it is turned into the glyph's Long
        // color through hexToLong.
        DrawingGlyph(options.symbol, options.accent.hexToLong(), 24.dp)
        Column {
            Text(title, color = Color(tint), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color(0xFF82909D), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
