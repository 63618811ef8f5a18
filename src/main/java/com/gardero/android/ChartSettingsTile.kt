/*
 * Shows a hexagon tile that passes "chartSettings" to the callback, with the same third Tile
 * argument as the layout and save tiles.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hexagon
import androidx.compose.runtime.Composable

@Composable
internal fun ChartSettingsTile(selected: (String) -> Unit) {
    Tile("图表设置", Icons.Outlined.Hexagon, true) { selected("chartSettings") }
}
