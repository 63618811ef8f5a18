/*
 * Counts visibility per symbol so that only symbols still shown somewhere are listed.
 */
package com.gardero.android

internal class VisibleQuoteDemand {
    private val counts = mutableMapOf<String, Int>()
    val symbols: List<String>
        get() = counts.keys.sorted()

    fun update(symbol: String, visible: Boolean) {
        val count = (counts[symbol] ?: 0) + if (visible) 1 else -1
        // Two shows and then one hide leave a count of 1; a count of zero or below drops the
        // symbol.
        if (count > 0) counts[symbol] = count else counts.remove(symbol)
    }
}
