/*
 * Maps a stored #RRGGBB mark string to its display name from a fixed palette, and to an opaque
 * ARGB value for rendering.
 */
package com.gardero.android

/**
 * 行颜色标记：存 `#RRGGBB`。[named] = hex → 中文名（不在表中 → ""），[argb] = 渲染侧 0xAARRGGBB（非法 hex → null）。
 */
object WatchlistMarkColor {
    // (hex, 中文名)
    val all: List<Pair<String, String>> = listOf(
        "#ff5252" to "红色",
        "#2f80ed" to "蓝色",
        "#7bc783" to "绿色",
        "#fbc02d" to "橙色",
        "#b060c8" to "紫色",
        "#16c7d9" to "青色",
        "#f48fb1" to "粉色",
    )

    /**
     * The match is exact and case-sensitive, so "#FF5252" or null returns the empty string.
     */
    fun named(hex: String?): String = all.firstOrNull { it.first == hex }?.second ?: ""

    fun argb(hex: String?): Long? =
        if (hex != null && hex.length == 7 && hex.startsWith("#")) {
            // Example: "#2f80ed" parses to 0x2F80ED, and OR-ing in full alpha gives 0xFF2F80ED.
            hex.drop(1).toLongOrNull(16)?.let { it or 0xFF000000L }
        } else null
}
