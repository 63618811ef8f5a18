/*
 * Draws one tappable alert row; a tap calls alertRowTap with the item and the editing, selection
 * and editor states, and in editing mode a selection circle leads the row.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tap lambda is remembered with item as its only key, so it is rebuilt when the item changes
 * but not when the other arguments change.
 */
@Composable
internal fun AlertRowContent(
    colors: ShellColors,
    item: AlertItem,
    editing: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    editor: MutableState<String>
) = Row(Modifier.fillMaxWidth().background(colors.background).clickable(onClick = remember(item) { { alertRowTap(item, editing, selection, editor) } }).padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
    // Selection is tested by item.id: a filled check with accent tint when the id is selected,
    // otherwise an outline circle with secondary tint.
    if (editing.value) Icon(if (selection.value.contains(item.id)) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null, Modifier.padding(end = 12.dp).size(22.dp), tint = if (selection.value.contains(item.id)) colors.accent else colors.secondary)
    // weight(1f) gives the row view all width left over after the optional icon.
    AlertRowView(item, Modifier.weight(1f))
}
