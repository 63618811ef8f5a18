/*
 * Formats epoch seconds as China-locale month, day and time text.
 */
package com.gardero.android

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AlertTime {
    fun text(seconds: Int?, withSeconds: Boolean = false): String {
        if (seconds == null || seconds <= 0) return ""
        val pattern = if (withSeconds) "M月d日 HH:mm:ss" else "M月d日 HH:mm"
        // Multiplying by 1000L makes the millisecond value a Long, so large second counts cannot
        // overflow Int.
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(seconds * 1000L))
    }
}
