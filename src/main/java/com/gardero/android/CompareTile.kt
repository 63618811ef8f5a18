/*
 * Shows an add-circle tile whose action passes the key "compare" to the selected callback.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.runtime.Composable

@Composable
internal fun CompareTile(selected: (String) -> Unit) {
    Tile("比较", Icons.Outlined.AddCircleOutline) { selected("compare") }
}
