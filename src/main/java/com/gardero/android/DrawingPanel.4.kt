/*
 * Draws one tile of a drawing-tool grid: a clickable card with a glyph and a label, a star in the
 * corner when the tool is a favourite, and a long-press menu that adds or removes the favourite.
 * The caller owns the favourite flag and both actions. The tile keeps only whether its own menu is
 * open, so the star and the menu label change only when the caller recomposes the tile with a new
 * favorite value.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
