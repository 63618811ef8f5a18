/*
 * The control bar under the chart and the wheel shown while it scrubs. The bar's glass zone holds
 * the symbol on the left and the period on the right; ScrubTouch turns a short touch into a tap
 * on a zone and a hold into a vertical scrub through symbols or periods. Buttons beside the zone
 * open the analysis hub and the drawing tools.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * [selection] is the running scrub, whose value the matching zone shows meanwhile. onKind gets a
 * tap, onSelect the start of a scrub, onMove the offset in dp (true when the value stepped) and
 * onRelease true when the touch was cancelled rather than lifted. onOpenPanel gets the panel a
 * button opens.
 */
@Composable
internal fun ChartControls(
    session: TradingSession,
    width: Dp,
    selection: ChartScrubSelection?,
    onKind: (ScrubKind) -> Unit,
    onSelect: (ScrubKind) -> Unit,
    onMove: (Double) -> Boolean,
    onRelease: (Boolean) -> Unit,
    onOpenPanel: (String) -> Unit,
    modifier: Modifier
) {
    val colors = LocalShellColors.current
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current
    val projection = session.projection
    val periodWidth = (width * 0.28f).coerceIn(96.dp, 150.dp)
    val tap = rememberUpdatedState(onKind)
    val begin = rememberUpdatedState(onSelect)
    val move = rememberUpdatedState(onMove)
    val end = rememberUpdatedState(onRelease)
    val touch = remember(periodWidth, density, haptics) {
        ScrubTouch(with(density) { periodWidth.toPx() }, haptics, tap, begin, density, move, end)
    }
    val symbol = if (selection?.kind == ScrubKind.SYMBOL) selection.selected else projection?.symbol.orEmpty()
    val period = if (selection?.kind == ScrubKind.RESOLUTION) selection.selected else projection?.resolution.orEmpty()
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier.weight(1f).height(56.dp).glass(RoundedCornerShape(18.dp), colors)
                .pointerInput(touch) { awaitEachGesture { with(touch) { scrub() } } }
        ) {
            Column(
                Modifier.weight(1f).fillMaxHeight().zone { onKind(ScrubKind.SYMBOL) }.padding(start = 16.dp),
                verticalArrangement = Arrangement.Center
            ) {
                Text(mobileSymbolLabel(symbol).ifEmpty { "—" }, color = colors.primary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                symbolName(projection, symbol)?.let { Text(it, color = colors.secondary, fontSize = 12.sp, maxLines = 1) }
            }
            Row(
                Modifier.width(periodWidth).fillMaxHeight().zone { onKind(ScrubKind.RESOLUTION) }
                    .background(colors.primary.copy(alpha = 0.05f)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(mobileResolutionLabel(period).ifEmpty { "—" }, color = colors.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(16.dp), colors.secondary)
            }
        }
        CircleButton(Icons.Outlined.GridView, "分析中心") { onOpenPanel("analysis") }
        CircleButton(Icons.Outlined.Draw, "画线工具") { onOpenPanel("drawing") }
    }
}

/** A zone reads as one button to accessibility; touches reach it through ScrubTouch. */
private fun Modifier.zone(tap: () -> Unit) = semantics(mergeDescendants = true) {
    role = Role.Button
    onClick { tap(); true }
}

/** The name a watchlist gives [symbol], or null when no list names it. */
internal fun symbolName(projection: ChartProjection?, symbol: String): String? =
    projection?.lists.orEmpty().asSequence().flatMap { it.items.orEmpty() }
        .firstOrNull { it.symbol == symbol && it.name.isNotEmpty() }?.name

/**
 * Up to five values around the scrub's selection, the selected one in the middle band; rows slide
 * by the fraction of a row the drag has gone past the selection.
 */
@Composable
internal fun ScrubWheel(session: TradingSession, selection: ChartScrubSelection, modifier: Modifier) {
    val colors = LocalShellColors.current
    val row = ChartScrubSelection.ROW_HEIGHT.dp
    val count = minOf(5, selection.values.size)
    Box(modifier.size(240.dp, row * 5).glass(RoundedCornerShape(24.dp), colors)) {
        Box(Modifier.align(Alignment.Center).fillMaxWidth().height(row).background(colors.accent.copy(alpha = 0.12f)))
        for (offset in -(count - 1) / 2..count / 2) {
            val value = selection.value(offset)
            val shift = offset - selection.fraction
            val label = if (selection.kind == ScrubKind.SYMBOL) {
                listOfNotNull(mobileSymbolLabel(value), symbolName(session.projection, value)).joinToString("  ")
            } else mobileResolutionLabel(value)
            Text(
                label,
                Modifier.align(Alignment.Center).offset(y = row * shift.toFloat()).alpha((1 - abs(shift) / 3).toFloat()),
                color = colors.primary,
                fontSize = if (offset == 0) 18.sp else 15.sp,
                fontWeight = if (offset == 0) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}
