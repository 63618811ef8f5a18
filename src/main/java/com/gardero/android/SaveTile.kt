/*
 * Shows a save tile whose label changes while session.saving is true.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.runtime.Composable

@Composable
internal fun SaveTile(session: TradingSession, selected: (String) -> Unit) {
    val title = if (session.saving) "正在保存" else "保存"
    // The action reads session.saving when it runs, so taps during a save send nothing and do not
    // start an overlapping save.
    Tile(title, Icons.Outlined.CloudUpload, true) { if (!session.saving) selected("save") }
}
