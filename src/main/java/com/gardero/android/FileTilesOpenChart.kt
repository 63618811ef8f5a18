/*
 * Shows one Tile with the folder-open icon; tapping it passes the fixed key "openChart" to the
 * selected callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.runtime.Composable

class FileTilesOpenChart(private val selected: (String) -> Unit) {
    @Composable
    fun Content() {
        Tile("打开", Icons.Outlined.FolderOpen, true) { selected("openChart") }
    }
}
