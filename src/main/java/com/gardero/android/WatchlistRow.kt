/*
 * A watchlist row: a group header or a symbol row, with optional mark color, group id and
 * expansion flag.
 */
package com.gardero.android

/**
 * 自选列表中的一行：分组标题（[RowKind.HEADER]）或 symbol 行。
 */
data class WatchlistRow(
    val id: String,
    val kind: RowKind,
    val symbol: String,
    val title: String,
    val name: String,
    val mark: String? = null,   // "#RRGGBB"
    val groupID: String? = null,
    val expanded: Boolean = true,
) {
    /**
     * Derived from kind, not stored.
     */
    val header: Boolean get() = kind == RowKind.HEADER
}
