/*
 * The tile grid shared by the analysis hub and the menu page: Grid lays out any list of
 * composable cells in fixed-width rows, and Tile draws each cell as an icon over a label.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hexagon
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The spacing argument sets only the gap between rows. Cells within a row are always 8.dp apart.
 */
@Composable
internal fun Grid(columns: Int, spacing: Dp, modifier: Modifier, items: List<@Composable () -> Unit>) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
        // chunked makes rows of exactly columns items, except for a shorter last row. An empty
        // list draws no rows.
        items.chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each cell takes weight 1f, so every cell in a row gets an equal share of the
                // width.
                row.forEach { item ->
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { item() }
                }
                // Pad a short last row so its cells keep the same width as full rows
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A regular tile is 78.dp tall with a 24.dp icon and a 9.dp label gap. A compact tile is 60.dp,
 * 22.dp and 5.dp, with the plain background colour and a faint border. AnalysisPanel always uses
 * the regular default.
 */
@Composable
fun Tile(label: String, vector: ImageVector, compact: Boolean = false, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    // The same shape is used for clipping and for the border, so the background, the border and
    // the click ripple share the rounded corners.
    val shape = RoundedCornerShape(13.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 60.dp else 78.dp)
            .clip(shape)
            .background(if (compact) colors.background else colors.secondaryBackground)
            .then(if (compact) Modifier.border(0.5.dp, colors.primary.copy(alpha = 0.07f), shape) else Modifier)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The hexagon icon stands for the custom settings glyph
        if (vector == Icons.Outlined.Hexagon) {
            // The glyph takes the same size and tint as the standard icon branch, so the settings
            // tile matches its neighbours.
            SettingsGlyph(if (compact) 22.dp else 24.dp, colors.primary)
        } else {
            Icon(vector, contentDescription = null, modifier = Modifier.size(if (compact) 22.dp else 24.dp), tint = colors.primary)
        }
        // The label is centred and limited to two lines. A longer label is cut off rather than
        // growing the tile past its fixed height.
        Text(
            label,
            modifier = Modifier.padding(top = if (compact) 5.dp else 9.dp),
            color = colors.primary,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
