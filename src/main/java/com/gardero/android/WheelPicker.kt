/*
 * The period wheel: a snapping list of values whose centred row is the choice. When scrolling
 * stops, WheelPickerCollector reports the centred value if it changed; tapping a row scrolls it
 * to the centre (WheelPickerItem). Layout holds the wheel's size.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Sizes of the period wheel: five rows of [wheelRow]. */
internal object Layout {
    val wheelRow = 44.dp
    val wheelWidth = 220.dp
    val wheelHeight = wheelRow * 5
}

/** [selected] starts centred; onSelect gets each other value the wheel comes to rest on. */
@Composable
internal fun WheelPicker(values: List<String>, selected: String, onSelect: (String) -> Unit, modifier: Modifier) {
    val colors = LocalShellColors.current
    val state = rememberLazyListState(values.indexOf(selected).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    val current = rememberUpdatedState(selected)
    val changed = rememberUpdatedState(onSelect)
    val item = remember(values, scope, state, colors) { WheelPickerItem(values, Layout.wheelRow, scope, state, colors) }
    LaunchedEffect(state, values) {
        snapshotFlow { state.isScrollInProgress }.collect(WheelPickerCollector(state, values, current, changed))
    }
    Box(modifier) {
        Box(
            Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 12.dp).height(Layout.wheelRow)
                .background(colors.primary.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(vertical = (Layout.wheelHeight - Layout.wheelRow) / 2),
            flingBehavior = rememberSnapFlingBehavior(state, SnapPosition.Start)
        ) {
            items(values.size) { index -> with(item) { Item(index) } }
        }
    }
}
