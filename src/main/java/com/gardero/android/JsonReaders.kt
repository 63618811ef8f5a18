/*
 * Null-tolerant JSON readers: each returns a fallback, null or an empty list
 * instead of throwing when a key is missing, JSON null or of another type.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.str(key: String, fallback: String = ""): String =
    if (has(key) && !isNull(key)) opt(key)?.toString() ?: fallback else fallback

internal fun JSONObject.bool(key: String, fallback: Boolean): Boolean =
    if (has(key) && !isNull(key)) opt(key) as? Boolean ?: fallback else fallback

/**
 * Fractional numbers truncate toward zero, so 2.9 reads as 2; infinite or NaN doubles give null.
 */
internal fun JSONObject.whole(key: String): Int? = when {
    !has(key) || isNull(key) -> null
    else -> when (val value = opt(key)) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> if (value.isFinite()) value.toInt() else null
        is Number -> value.toInt()
        else -> null
    }
}

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { opt(it) as? String }
