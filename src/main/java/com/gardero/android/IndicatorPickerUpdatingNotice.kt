/*
 * Draws a one-line notice in the picker list, in the secondary colour, saying the catalog is
 * updating and known indicators can still be used.
 */
package com.gardero.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class IndicatorPickerUpdatingNotice(
    private val c: ShellColors,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only vertical padding is applied, so the text keeps the list's own horizontal edges.
        Text("目录更新中，已知指标可继续使用。", modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp), color = c.secondary, fontSize = 13.sp)
    }
}
