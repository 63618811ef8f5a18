/*
 * Pairs a WatchlistRow with a listID string as one value.
 */
package com.gardero.android

public data class FlaggedWatchlistRow(public val row: WatchlistRow, public val listID: String)
