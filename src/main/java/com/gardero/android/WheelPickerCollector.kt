/*
 * When it receives false, picks the row nearest the list's top from the scroll position (the next
 * row once more than half of the first is scrolled away) and reports its value through the change
 * callback, but only if it differs from the current value.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class WheelPickerCollector(
    private val state: LazyListState,
    private val values: List<String>,
    private val currentState: State<String>,
    private val onChangedState: State<(String) -> Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            val first = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == state.firstVisibleItemIndex }
            val targetIndex =
                (state.firstVisibleItemIndex + if (state.firstVisibleItemScrollOffset * 2 > (first?.size ?: 0)) 1 else 0)
            val nearest = values.getOrNull(targetIndex) ?: return
            if (nearest != currentState.value) onChangedState.value(nearest)
        }
    }
}
