/*
 * Shows one Tile with the cloud-download icon; tapping it only sets the shared Boolean state to
 * true, never back to false.
 */
package com.gardero.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FileTilesCloudDownload(private val state: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Tile("载入云端", Icons.Outlined.CloudDownload, true) { state.value = true }
    }
}
