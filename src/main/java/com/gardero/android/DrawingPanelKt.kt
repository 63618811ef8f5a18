/*
 * Backs a drawing-tools panel: small accessors over Compose MutableState, a launcher that runs a
 * named session operation off the caller's thread, and a three-column grid. `run` is the only path
 * here that updates the shared `tools` and `loaded` states, which it changes only after the
 * session returns a result.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun MutableState<String>.readText19() = value

private fun MutableState<String>.readText22() = value

private fun MutableState<String>.readText25() = value

private fun MutableState<String>.readText28() = value

private fun MutableState<DrawingToolsState?>.readToolsState() = value

private fun MutableState<Boolean>.readLoaded() = value

/**
 * `loaded` is only ever set to true in this file, so once set it stays set for later failed calls.
 */
private fun MutableState<Boolean>.setLoaded(value: Boolean) {
    this.value = value
}

private fun run(
    scope: CoroutineScope,
    session: TradingSession,
    tools: MutableState<DrawingToolsState?>,
    loaded: MutableState<Boolean>,
    operation: String
) {
    // The work runs in the caller's scope, so cancelling that scope drops any pending result.
    scope.launch {
        val next = session.drawingTools(operation)
        if (next != null) {
            tools.setToolsState(next)
            loaded.setLoaded(true)
        } else if (operation != "state") {
            session.setNotice("操作暂未完成，请稍后重试。")
        }
    }
}

// Lays the items out three per row; short rows are filled with empty weighted spacers.
@Composable
private fun Grid(items: List<@Composable () -> Unit>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        items.chunked(3).forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        item()
                    }
                }
                // With 7 items the rows hold 3, 3 and 1, so the last row gets 2 spacers and its
                // single cell keeps a one-third width.
                repeat(3 - rowItems.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
