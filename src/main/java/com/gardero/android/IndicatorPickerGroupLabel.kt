/*
 * Renders one catalog group's label as a section header in the picker's lazy list, in the
 * secondary colour at 13 sp.
 */
package com.gardero.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class IndicatorPickerGroupLabel(
    private val group: IndicatorCatalog.Group,
    private val c: ShellColors,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 18 dp top padding is larger than the 6 dp below it. This sets the label apart from
        // the previous group and keeps it close to its own rows, while the 16 dp start inset
        // indents it.
        Text(
            group.label,
            modifier = Modifier.padding(start = 16.dp, top = 18.dp, end = 0.dp, bottom = 6.dp),
            color = c.secondary,
            fontSize = 13.sp,
        )
    }
}
