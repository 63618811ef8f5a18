/*
 * Shows an undo tile whose icon flips in right-to-left layouts and whose action passes "undo" to
 * the callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.runtime.Composable

@Composable
internal fun UndoTile(selected: (String) -> Unit) {
    Tile("撤销", Icons.AutoMirrored.Filled.Undo) { selected("undo") }
}
