/*
 * Shows a single error row in the picker's lazy list by passing the held message to ErrorRow.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class IndicatorPickerErrorItem(
    private val message: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ErrorRow(message)
    }
}
