/*
 * Shows a bar-chart tile whose action passes the key "indicators" to the selected callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable

@Composable
internal fun IndicatorsTile(selected: (String) -> Unit) {
    Tile("指标", Icons.Outlined.BarChart) { selected("indicators") }
}
