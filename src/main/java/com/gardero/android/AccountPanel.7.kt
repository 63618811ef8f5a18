/*
 * Shows the account's cloud-sync usage as a scrollable panel. On first composition it fetches
 * usage from the session, then draws a total followed by one row per item, each with an optional
 * progress bar and detail text. Two remembered state values drive the loaded, error and loading
 * branches. Retry clears the error and refetches in the composable's coroutine scope.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Used for rows at or above 80% usage and for rows flagged as warnings.
 */
private val Orange = Color(0xFFFF9500)

@Composable
private fun SyncUsage(session: TradingSession) {
    val c = LocalShellColors.current
    val scope = rememberCoroutineScope()
    var usage by remember { mutableStateOf<AccountSyncUsage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Clears error first so the spinner shows while fetching. Any throwable becomes the error
    // text, with a fixed fallback when it has no message. On failure, usage keeps its previous
    // value.
    suspend fun load() {
        error = null
        try {
            usage = session.fetchSyncUsage()
        } catch (e: Throwable) {
            error = e.message ?: "读取失败"
        }
    }
    // Keyed on Unit, so the fetch runs once when the panel enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }
    // Copied to a local so the null check smart-casts, which delegated state does not allow.
    val u = usage
    // Loaded data takes priority over an error, so a failed retry after an earlier success keeps
    // showing the old usage.
    when {
        u != null -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            FormSection { Text(u.total, color = c.primary, fontSize = 15.sp, modifier = Modifier.padding(16.dp)) }
            FormSection {
                u.rows.forEachIndexed { index, row ->
                    if (index > 0) Divider()
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Row {
                            Text(row.label, color = c.primary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            Text(row.amount, color = c.secondary, fontSize = 14.sp)
                        }
                        // Rows without a fraction show no bar. For example, a fraction of 0.85 is
                        // drawn in orange, while 0.5 uses the accent colour.
                        row.fraction?.let {
                            LinearProgressIndicator(
                                progress = { it.toFloat() },
                                color = if (it >= 0.8) Orange else c.accent,
                                trackColor = c.primary.copy(alpha = 0.1f),
                                modifier = Modifier.padding(top = 6.dp).fillMaxWidth(),
                            )
                        }
                        Text(
                            row.detail,
                            color = if (row.warning) Orange else c.secondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
            }
        }
        error != null -> Empty(Icons.Outlined.WarningAmber, "读取失败", error ?: "") {
            // Clearing error before launching switches the panel to the spinner at once.
            SmallButton("重试", onClick = { error = null; scope.launch { load() } })
        }
        else -> Spinner("正在读取云同步状态")
    }
}
