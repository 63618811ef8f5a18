/*
 * Builds the analysis hub panel for a TradingSession. It shows tile grids for chart files and
 * tools, a sync-status footer, and a confirmation before cloud charts replace unsaved local ones.
 * Most tiles only report a string key through the selected callback, which leaves the action to
 * the caller. Two tiles instead switch the whole panel to a layout sheet or a template sheet
 * through local flags. The tiles are Tile.kt's Grid and Tile.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowOutward
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Hexagon
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three flags are remembered before either early return, so they are read on every
 * recomposition and survive while a sheet replaces the panel. Only one view shows at a time:
 * layout sheet, template sheet, or the panel with its optional dialog.
 */
@Composable
internal fun AnalysisPanel(session: TradingSession, close: () -> Unit, selected: (String) -> Unit) {
    val colors = LocalShellColors.current
    var layoutSheet by remember { mutableStateOf(false) }
    var templateSheet by remember { mutableStateOf(false) }
    var confirmingDiscard by remember { mutableStateOf(false) }
    // Returning here skips the panel and the discard dialog. Closing the sheet clears the flag,
    // and the next recomposition brings the panel back.
    if (layoutSheet) {
        ChartLayoutSheet(session = session, close = { layoutSheet = false })
        return
    }
    if (templateSheet) {
        StudyTemplateSheet(
            session = session,
            close = { templateSheet = false },
            applied = {
                templateSheet = false
                selected("templateApplied")
            }
        )
        return
    }
    PanelSheet(close = close) {
        PanelHeader("分析中心", close)
        // The weight lets this scrolling column take the height left under the header inside
        // PanelSheet's column, so only the tiles and footer scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // The tiles are collected as composable lambdas so Grid can chunk them into rows.
            // There are five tiles, or six when charts are unsaved. In three columns that gives
            // rows of 3 and 2 (one padded cell) or 3 and 3.
            val fileTiles = buildList<@Composable () -> Unit> {
                add {
                    Tile(
                        label = "图表布局",
                        vector = Icons.Outlined.GridView,
                        onClick = { layoutSheet = true }
                    )
                }
                add {
                    Tile(
                        label = "新建布局",
                        vector = Icons.Outlined.Add,
                        onClick = {
                            selected("newLayout")
                        }
                    )
                }
                add {
                    Tile(
                        label = "保存布局",
                        vector = Icons.Outlined.Save,
                        onClick = {
                            selected("saveLayout")
                        }
                    )
                }
                add {
                    Tile(
                        label = "快照分享",
                        vector = Icons.Outlined.IosShare,
                        onClick = {
                            selected("shareSnapshot")
                        }
                    )
                }
                add {
                    Tile(
                        label = "应用模板",
                        vector = Icons.Outlined.Description,
                        onClick = { templateSheet = true }
                    )
                }
                // The cloud-load tile exists only while local charts are unsaved. It opens the
                // confirmation below instead of reporting a key directly.
                if (session.hasUnsavedCharts) {
                    add {
                        Tile(
                            label = "载入云端",
                            vector = Icons.Outlined.Cloud,
                            onClick = { confirmingDiscard = true }
                        )
                    }
                }
            }
            Grid(columns = 3, spacing = 12.dp, modifier = Modifier.padding(top = 12.dp, bottom = 24.dp), items = fileTiles)
            Text("工具", modifier = Modifier.padding(bottom = 16.dp), color = colors.secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The seven tool tiles in two columns give rows of 2, 2, 2 and 1, so the last row gets
            // one spacer cell.
            Grid(
                columns = 2,
                spacing = 8.dp,
                modifier = Modifier,
                items = listOf(
                    { Tile("买卖点", Icons.Outlined.ArrowOutward) { selected("buySell") } },
                    { Tile("K线回放", Icons.Outlined.Replay) { selected("replay") } },
                    { Tile("警报", Icons.Outlined.NotificationsNone) { selected("alert") } },
                    { Tile("宏观数据", Icons.Outlined.BarChart) { selected("macro") } },
                    { Tile("同步设置", Icons.Outlined.Sync) { selected("sync") } },
                    { Tile("多窗口", Icons.Outlined.WebAsset) { selected("multiWindow") } },
                    { Tile("设置", Icons.Outlined.Hexagon) { selected("settings") } }
                )
            )
            Row(modifier = Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The footer icon switches to the offline glyph when the session is offline. The
                // leading space in the label text acts as the gap after the icon.
                Icon(
                    imageVector = if (session.offline) Icons.Outlined.WifiOff else Icons.Outlined.Sync,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.secondary
                )
                Text(" ${syncLabel(session.syncStatus)}", color = colors.secondary, fontSize = 12.sp)
            }
        }
    }
    // This is composed after PanelSheet, so the dialog sits over the panel. Both buttons clear the
    // flag, and only confirm reports discard.
    if (confirmingDiscard) {
        DiscardCloudConfirm(
            onDismiss = { confirmingDiscard = false },
            onConfirm = {
                confirmingDiscard = false
                selected("discard")
            }
        )
    }
}

/** Asks before the cloud's chart replaces the phone's unsaved changes (the hub and the menu). */
@Composable
internal fun DiscardCloudConfirm(onDismiss: () -> Unit, onConfirm: () -> Unit) = ConfirmDialog(
    title = "放弃手机上未保存的修改，换成云端的图表？",
    message = "手机上还没保存的画线、指标和布局修改会被云端的图表替换。",
    confirm = "载入云端",
    onDismiss = onDismiss,
    onConfirm = onConfirm,
)
