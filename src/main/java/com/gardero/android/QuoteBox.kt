/*
 * Holds one symbol's quote in Compose state; null means none is held, as after reset.
 */
package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 单个符号的可观察行情。
class QuoteBox {
    var quote: QuoteProjection? by mutableStateOf(null)
}
