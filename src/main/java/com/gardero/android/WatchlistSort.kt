package com.gardero.android

/**
 * Watchlist quick-sort: the [field] to sort by and its direction.
 */
internal data class WatchlistSort(val field: String, val ascending: Boolean = false)
