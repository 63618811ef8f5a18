/*
 * Turns the validated-network set into the session's offline flag and resumes the session when
 * connectivity comes back.
 */
package com.gardero.android

import android.net.Network

internal fun updateNetworkState(available: Set<Network>, session: TradingSession) {
    val online = available.isNotEmpty()
    session.setOffline(!online)
    // Recovery fires only when the recorded previous state is exactly false.
    val regained = session.previousNetworkAvailable == false && online
    session.previousNetworkAvailable = online
    if (regained) {
        session.logos.networkRecovered()
        session.resume()
    }
}
