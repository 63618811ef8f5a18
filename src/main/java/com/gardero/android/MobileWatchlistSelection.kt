/*
 * Prefers the selected list, then the active one, then the first; null when lists is empty.
 */
package com.gardero.android

internal object MobileWatchlistSelection { fun resolve(selectedID:String?, activeID:String?, lists:List<WatchlistProjection>) = lists.firstOrNull{it.id==selectedID} ?: lists.firstOrNull{it.id==activeID} ?: lists.firstOrNull() }
