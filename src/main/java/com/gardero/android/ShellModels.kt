/*
 * Formats symbol, chart resolution and sync status strings for display, and adds null-aware
 * helpers for reading JSON.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the text after the last colon, so a symbol with no colon comes back whole.
 */
fun mobileSymbolLabel(symbol: String) = symbol.substringAfterLast(':')

fun resolutionLabel(value: String): String {
    val n = value.toIntOrNull()
    // Whole hours use the hour form, so "120" gives "2小时". Other positive counts stay in minutes,
    // so "45" gives "45分钟".
    if (n != null && n > 0) return if (n % 60 == 0) "${n / 60}小时" else "${n}分钟"
    // Non-numeric or non-positive values get their D, W and M letters replaced, so "1W" becomes
    // "1周".
    return value.replace("D", "日").replace("W", "周").replace("M", "月")
}

fun mobileResolutionLabel(value: String): String = when (value) {
    "1D" -> "1天"
    else -> value.toIntOrNull()?.let { if (it < 60) "${it}分" else resolutionLabel(value) } ?: resolutionLabel(value)
}

fun syncLabel(status: String) = when (status) {
    "synced" -> "已同步"
    "attention" -> "同步待恢复"
    "unsaved" -> "有未保存的修改"
    "unsaved_cloud_newer" -> "有未保存的修改 · 云端有更新"
    "local", "sign_in" -> "登录后同步"
    else -> "等待同步"
}

internal fun strings(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    // Elements that are not strings are dropped, not converted.
    return (0 until array.length()).mapNotNull { array.opt(it) as? String }
}

fun JSONObject.optStringOrNull(key: String) = if (has(key) && !isNull(key)) optString(key) else null
/**
 * A stored NaN is also returned as null.
 */
fun JSONObject.optDoubleOrNull(key: String) = if (!has(key) || isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }
