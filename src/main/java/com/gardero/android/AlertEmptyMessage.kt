/*
 * Passes EmptyRow one message when the query is empty and another when it holds any text.
 */
package com.gardero.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AlertEmptyMessage(query: MutableState<String>) =
    EmptyRow(if (query.value.isEmpty()) "\u8fd8\u6ca1\u6709\u89e6\u53d1\u8bb0\u5f55" else "\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u8bb0\u5f55", null)
