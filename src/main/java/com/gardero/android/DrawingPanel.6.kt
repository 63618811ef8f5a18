/*
 * Draws one rounded action tile: a glyph above a label, both tinted by the tile's selected and
 * emphasized state from the shell palette. Tapping the tile calls onClick. When options are
 * supplied, a narrow trailing button sets a remembered flag that opens a dropdown, and picking an
 * entry closes the menu before passing that entry's value to options.choose. With emphasized
 * false, both the tile and the options button ignore taps.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A tile showing a glyph above its label; with [options] it also gets a button that opens a
    dropdown menu of choices. */
@Composable
private fun ActionTile(
    label: String,
    key: String,
    selected: Boolean = false,
    emphasized: Boolean = true,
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
    // emphasized. For example, selected false and emphasized false gives secondary at half alpha.
    val content = when {
        selected -> colors.background
        emphasized -> colors.primary
        else -> colors.secondary.copy(alpha = 0.5f)
    }
    // The fill inverts when selected: a primary fill behind background-coloured content.
    // Non-emphasized tiles still expose their label and selection to accessibility.
    Box(
        Modifier
            .fillMaxWidth()
            .height(76.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) colors.primary else colors.secondaryBackground)
            .clickable(enabled = emphasized, onClick = onClick)
            .semantics { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The glyph is requested by "action-" plus key and shares the label's content colour.
            DrawingGlyph("action-$key", content)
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
                    .clickable(enabled = emphasized) { menuExpanded = true }
                    .semantics { contentDescription = "$label选项" },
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
