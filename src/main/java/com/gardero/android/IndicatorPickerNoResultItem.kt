/*
 * Renders the no-match item for a search, quoting the current query inside a centered warning
 * message with a spelling hint.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IndicatorPickerNoResultItem(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading query.value during composition makes this item recompose whenever the query
        // changes.
        Centered(Icons.Outlined.WarningAmber, "“${query.value}”无结果", "请检查拼写或尝试新的搜索。")
    }
}
