/*
 * Filters and sorts alert lists for display: apply narrows items by active state, chart symbol,
 * chart resolution and a search term, then sorts them by the chosen key with creation time and id
 * as tie-breakers. Text keys compare through one shared Chinese-locale collator, and matches
 * applies the same trimmed, case-insensitive search to single alert events.
 */
package com.gardero.android

import java.text.Collator
import java.util.Locale

data class AlertListOptions(
    val descending: Boolean = true,
    val key: Key = Key.CREATED,
    val showActive: Boolean = true,
    val showInactive: Boolean = true,
    val onlyChartSymbol: Boolean = false,
    val onlyChartResolution: Boolean = false
) {
    enum class Key(val label: String) {
        SYMBOL("商品"),
        NAME("名称"),
        MESSAGE("消息"),
        CREATED("创建日期"),
        FIRED("触发时间")
    }

    fun apply(items: List<AlertItem>, query: String, chartResolution: String): List<AlertItem> {
        val term = query.trim()
        // Sorting always runs ascending and descending just reverses the result, so ties settled
        // by creation time and id flip as well.
        return items
            .filter { if (it.active) showActive else showInactive }
            .filter { !onlyChartSymbol || it.onChart }
            .filter { !onlyChartResolution || (chartResolution.isNotEmpty() && it.resolution == chartResolution) }
            .filter {
                term.isEmpty() || listOf(it.name, it.condition, it.symbolLabel, it.message).any { text ->
                    text.contains(term, ignoreCase = true)
                }
            }
            .sortedWith { a, b -> compare(a, b) }
            .let { if (descending) it.reversed() else it }
    }

    private fun compare(a: AlertItem, b: AlertItem): Int {
        return when (key) {
            Key.SYMBOL -> text(a.symbolLabel, b.symbolLabel).takeIf { it != 0 } ?: byCreated(a, b)
            Key.NAME -> text(a.title, b.title).takeIf { it != 0 } ?: byCreated(a, b)
            Key.MESSAGE -> text(a.message, b.message).takeIf { it != 0 } ?: byCreated(a, b)
            Key.CREATED -> byCreated(a, b)
            // Alerts that never fired count as time 0, so when ascending they sort before any
            // fired alert; null against 1700 compares 0 to 1700 and gives a negative result.
            Key.FIRED -> (a.lastFiredAt ?: 0).compareTo(b.lastFiredAt ?: 0).takeIf { it != 0 } ?: byCreated(a, b)
        }
    }

    private fun byCreated(a: AlertItem, b: AlertItem) =
        a.createdAt.compareTo(b.createdAt).takeIf { it != 0 } ?: a.id.compareTo(b.id)

    private fun text(a: String, b: String) = collator.compare(a, b)

    companion object {
        private val collator: Collator = Collator.getInstance(Locale.CHINA)

        fun matches(event: AlertEvent, query: String): Boolean {
            val term = query.trim()
            return term.isEmpty() || listOf(event.name, event.symbolLabel, event.message).any { text ->
                text.contains(term, ignoreCase = true)
            }
        }
    }
}
