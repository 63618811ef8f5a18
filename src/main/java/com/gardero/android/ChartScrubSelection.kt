/*
 * Models a vertical drag through a circular list of choices. create builds a deduplicated list
 * anchored on the current selection, and moved turns a drag distance into a fractional row
 * position. selected and released then read the value under that position.
 */
package com.gardero.android

import kotlin.math.roundToInt

class ChartScrubSelection private constructor(
    val kind: ScrubKind,
    val values: List<String>,
    val original: String,
    private val initialIndex: Int,
    val position: Double,
) {
    val step: Int
        get() = position.roundToInt()
    /**
     * fraction is what rounding left over, at most half a row either way; position 1.3 gives step
     * 1 and fraction 0.3.
     */
    val fraction: Double
        get() = position - step
    val selected: String
        get() = value(0)

    /** Value a completed drag should commit, when it differs from the original. */
    val commandValue: String?
        get() = if (selected == original) null else selected

    /** Value to commit on release; null when the drag was cancelled. */
    fun released(cancelled: Boolean): String? = if (cancelled) null else commandValue

    fun value(offset: Int): String {
        val size = values.size
        // Adding size before the second modulo keeps negative sums in range: with 4 values,
        // initial index 1 and step -3, (-2 % 4 + 4) % 4 gives 2.
        val index = ((initialIndex + step + offset) % size + size) % size
        return values[index]
    }

    fun moved(verticalTranslation: Double): ChartScrubSelection {
        // A negative (upward) translation gives a positive position, advancing one value per 34
        // units; a translation of -68 gives step 2.
        return ChartScrubSelection(kind, values, original, initialIndex, -verticalTranslation / ROW_HEIGHT)
    }

    companion object {
        const val ROW_HEIGHT = 34.0

        fun create(kind: ScrubKind, values: List<String>, selected: String): ChartScrubSelection? {
            // Empty strings and repeats are removed, and a selection missing from the list is
            // inserted first so the drag can return to it.
            val unique = values.filter { it.isNotEmpty() }.distinct().toMutableList()
            if (selected.isNotEmpty() && unique.none { it == selected }) {
                unique.add(0, selected)
            }
            if (unique.isEmpty()) return null
            return ChartScrubSelection(
                kind = kind,
                values = unique,
                original = selected,
                initialIndex = unique.indexOfFirst { it == selected }.coerceAtLeast(0),
                position = 0.0,
            )
        }
    }
}
