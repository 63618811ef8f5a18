/*
 * Shows a redo tile whose icon flips in right-to-left layouts and whose action passes "redo" to
 * the callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.runtime.Composable

@Composable
internal fun RedoTile(selected: (String) -> Unit) {
    Tile("重做", Icons.AutoMirrored.Filled.Redo) { selected("redo") }
}
