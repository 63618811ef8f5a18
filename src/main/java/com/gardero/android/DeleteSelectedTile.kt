/*
 * Shows a delete tile whose action only passes "deleteSelected" to the callback and removes
 * nothing itself.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable

@Composable
internal fun DeleteSelectedTile(selected: (String) -> Unit) {
    Tile("删除所选画线", Icons.Outlined.Delete) { selected("deleteSelected") }
}
