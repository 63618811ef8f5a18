/*
 * Shows an alarm-icon tile whose action passes the key "alerts" to the selected callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.runtime.Composable

@Composable
internal fun AlertsTile(selected: (String) -> Unit) {
    Tile("警报", Icons.Outlined.Alarm) { selected("alerts") }
}
