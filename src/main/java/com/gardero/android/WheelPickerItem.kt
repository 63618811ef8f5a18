/*
 * Draws one fixed-height row of a wheel picker, showing the value at the given index through
 * mobileResolutionLabel on a single line in the primary color. Tapping the row scrolls the shared
 * list state to it.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WheelPickerItem(
    private val values: List<String>,
    private val rowHeight: Dp,
    private val scope: CoroutineScope,
    private val state: LazyListState,
    private val colors: ShellColors,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within values, because an out-of-range index throws here instead of
        // drawing an empty row.
        val resolution = values[index]
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .clickable { scope.launch { state.animateScrollToItem(index) } }
                .padding(horizontal = 40.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(mobileResolutionLabel(resolution), color = colors.primary, fontSize = 19.sp, maxLines = 1)
        }
    }

}
