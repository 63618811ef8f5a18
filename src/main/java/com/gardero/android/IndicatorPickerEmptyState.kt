/*
 * Renders the picker list's empty-state item, picking one of two centered messages based on
 * whether the search query in listQuery is blank.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IndicatorPickerEmptyState(
    private val listQuery: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A blank query means the category itself has no entries, so a chart icon shows with an
        // empty subtitle. Otherwise the query is quoted back with a warning icon and a spelling
        // hint.
        if (listQuery.value.isEmpty()) {
            Centered(Icons.Filled.BarChart, "这个分类还没有指标", "")
        } else {
            Centered(Icons.Outlined.WarningAmber, "“${listQuery.value}”无结果", "请检查拼写或尝试新的搜索。")
        }
    }
}
