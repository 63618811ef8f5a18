/*
 * One watchlist entry: a symbol and its name.
 */
package com.gardero.android

internal data class WatchlistItem(val symbol: String, val name: String)
