/*
 * Renders a four-column grid of drawing-tool tiles from a state snapshot. ToolsPage works out
 * titles, icons and highlight flags from DrawingToolsState and the current hide and remove modes.
 * It wraps each ActionTile in a lambda and hands the list to Grid, which lays the items out in
 * rows and puts each one inside a Tile. Taps go back up only as string keys through onTap or
 * onAction, so the caller must pass in new state before any tile changes. When ready is false,
 * every tile is disabled.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any magnetMode other than "strong" is shown as the weak magnet, and the magnet tile is
 * highlighted whenever magnet is not "off".
 */
private data class DrawingToolsState(
    val magnet: String = "off",
    val magnetMode: String = "weak",
    val stayInDrawingMode: Boolean = false,
    val drawingsHidden: Boolean = false,
    val indicatorsHidden: Boolean = false,
    val lockAll: Boolean = false,
    val canZoomOut: Boolean = true,
)

@Composable
private fun Grid(items: List<@Composable () -> Unit>) {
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

// 功能图标，点击通过回调处理
@Composable
private fun ActionTile(
    title: String, icon: String, selected: Boolean, enabled: Boolean, opts: Options?, onTap: () -> Unit
) {
    // The disabled grey wins over the selected colour, so a selected tile in a disabled grid still
    // looks disabled.
    val c = when {
        !enabled -> Color(0xFF777A83)
        selected -> Color(0xFF66D9E8)
        else -> Color(0xFFA8ABB4)
    }
    // clickable(enabled) ignores taps while the tile is disabled, and alpha dims the whole tile to
    // 38 percent.
    Column(
        Modifier.fillMaxWidth().alpha(if (enabled) 1f else .38f)
            .clickable(enabled) { onTap() }.padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(3.dp))
        FluidIcon(icon, c, Modifier.size(20.dp))
        Spacer(Modifier.height(3.dp))
        Text(title, color = c, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only tiles given Options show the chevron and an OptionMenu built from that sub-list,
        // the current value and the setter.
        if (opts != null) {
            Text("⌄", color = Color(0xFF5B5F6E), fontSize = 12.sp)
            OptionMenu(opts.sub, title, opts.cur, opts.setter)
        }
    }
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
    Grid(listOf(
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
