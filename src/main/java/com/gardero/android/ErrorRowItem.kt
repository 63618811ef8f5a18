/*
 * Wraps ErrorRow with a fixed message so that it can be placed as a lazy list item.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ErrorRowItem(private val message: String) {
    context(_: LazyItemScope) @Composable
    operator fun invoke() = ErrorRow(message)
}
