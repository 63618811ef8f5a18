/*
 * Shows a tile that takes no callback and instead opens the layout sheet by setting the shared
 * flag to true, never back to false.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LayoutSettingsTile(layoutSheet: MutableState<Boolean>) {
    Tile("布局设置", Icons.Outlined.CropSquare, true) { layoutSheet.value = true }
}
