/*
 * Shows a contrast-icon tile whose action passes the key "theme" to the selected callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contrast
import androidx.compose.runtime.Composable

@Composable
internal fun ThemeTile(selected: (String) -> Unit) {
    Tile("外观", Icons.Outlined.Contrast) { selected("theme") }
}
