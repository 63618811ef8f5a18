/*
 * Keeps one QuoteBox per symbol, so observers of a box are touched only when that box's quote
 * changes.
 */
package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 逐符号行情板：每个符号一个 QuoteBox，刷新只改写值有变化的盒。
class QuoteBoard {
    private val boxes = mutableMapOf<String, QuoteBox>()
    var stale: Boolean by mutableStateOf(false)

    fun box(symbol: String): QuoteBox = boxes.getOrPut(symbol) { QuoteBox() }

    // 应用刷新快照：相等值不改写。
    fun apply(quotes: List<QuoteProjection>) {
        for (q in quotes) {
            val box = box(q.symbol)
            // Data-class equality means an identical quote writes nothing and its observers are
            // not notified.
            if (box.quote != q) box.quote = q
        }
    }

    fun snapshot(symbols: Collection<String>): List<QuoteProjection> =
        symbols.mapNotNull { boxes[it]?.quote }

    // 逐盒清空并清除过期位。
    fun reset() {
        // Boxes are kept, not removed, so anyone holding a box sees it go to null.
        for (box in boxes.values) if (box.quote != null) box.quote = null
        stale = false
    }
}
