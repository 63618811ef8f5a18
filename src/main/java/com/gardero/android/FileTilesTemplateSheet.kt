/*
 * Shows one Tile with the grid icon; tapping it only sets the shared Boolean state to true, never
 * back to false.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FileTilesTemplateSheet(private val state: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Tile("指标模板", Icons.Outlined.GridView, true) { state.value = true }
    }
}
