/*
 * Builds the ordered list of chart period strings and converts a user's count and unit into that
 * same encoding. Minutes are plain numbers, and day, week and month periods carry a D, W or M
 * suffix.
 */
package com.gardero.android

fun mobilePeriodValues(base: List<String>, customs: List<String>): List<String> {
    val allowed = linkedSetOf<String>()
    (base + customs).forEach { allowed.add(it) }
    // Sorting by duration and then by first appearance keeps ties stable, so "1D" and "1440" stay
    // in input order. Unrecognised values sort last.
    return allowed.withIndex().sortedWith(compareBy({ periodMinutes(it.value) }, { it.index })).map { it.value }
}

fun customPeriodValue(count: String, unit: String): String? {
    // Zero, negative or non-numeric counts yield null.
    val amount = count.toIntOrNull()?.takeIf { it > 0 } ?: return null
    return when (unit) {
        "m" -> amount.takeIf { it <= 1440 }?.toString()
        "h" -> amount.takeIf { it <= 24 }?.let { (it * 60).toString() }
        "D", "W" -> amount.takeIf { it <= 365 }?.let { "$it$unit" }
        "M" -> amount.takeIf { it <= 12 }?.let { "${it}M" }
        else -> null
    }
}

// Sort key in minutes; plain numbers are minutes, D/W/M suffixes scale the count.
private fun periodMinutes(value: String): Double {
    // An empty string falls through, and `lastOrNull` then routes it to infinity.
    if (value.isNotEmpty() && value.all(Char::isDigit)) return value.toDouble()
    // A bare suffix such as "W" counts as one unit.
    val amount = value.dropLast(1).takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toDouble() ?: 1.0
    return amount * when (value.lastOrNull()) {
        'D' -> 1440
        'W' -> 10080
        'M' -> 43200
        else -> return Double.POSITIVE_INFINITY
    }
}
