/*
 * Renders one divider-separated toggle row per (field, title) pair; toggling sends a layoutSync
 * message naming the field to the session.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.SyncToggleListContent(
    syncs: List<Pair<String, String>>,
    state: ChartLayoutState,
    session: TradingSession,
) {
    syncs.forEachIndexed { i, (field, title) ->
        if (i > 0) Divider()
        // A field that is absent or false shows as off.
        val on = state.sync[field] == true
        val flip = remember(session, field) {
            { _: Boolean -> session.send("layoutSync", field); Unit }
        }
        ToggleRow(title, on, onChange = flip)
    }
}
