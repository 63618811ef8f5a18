/*
 * Shows one modal dialog for the app update flow, chosen by the current AppUpdate.phase: an offer,
 * download progress, a ready-to-install prompt or a failure. Buttons hand control back to
 * AppUpdate through later, download, install and dismiss, and the dialog follows whatever phase
 * AppUpdate exposes next. A release marked required removes every way out except moving forward.
 * Notes and mb are shared helpers for the release summary and byte sizes.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import java.util.Locale

/** 升级对话框；phase 不是 Idle 才显示。 */
@Composable
internal fun AppUpdateDialog() {
    val context = LocalContext.current
    // The scope belongs to this composable, not to a single branch, so a download launched from
    // the Offer or Failed dialog keeps running when the phase switches to Downloading and a
    // different dialog is shown.
    val scope = rememberCoroutineScope()
    val colors = LocalShellColors.current
    // Reading phase once into a local lets the is-branches below smart-cast it and access fields
    // such as release, done and total.
    val phase = AppUpdate.phase

    when (phase) {
        AppUpdate.Phase.Idle -> {}

        // ── 有新版 ──────────────────────────────────────────────────────
        is AppUpdate.Phase.Offer -> {
            // For a required release, back press and outside taps are turned off, onDismissRequest
            // ignores the request and the later button is dropped, so only updating remains.
            val release = phase.release
            AlertDialog(
                onDismissRequest = { if (!release.required) AppUpdate.later(context) },
                properties = DialogProperties(
                    dismissOnBackPress = !release.required,
                    dismissOnClickOutside = !release.required,
                ),
                title = { Text("发现新版本") },
                text = { Notes(colors, release) },
                confirmButton = {
                    TextButton(onClick = { scope.launch { AppUpdate.download(context) } }) {
                        Text("立即更新")
                    }
                },
                dismissButton = if (release.required) null else {
                    { TextButton(onClick = { AppUpdate.later(context) }) { Text("稍后") } }
                },
            )
        }

        // ── 下载中（不可关闭） ──────────────────────────────────────────
        is AppUpdate.Phase.Downloading -> {
            // While downloading, onDismissRequest does nothing, both dismiss properties are off
            // and there are no buttons, so this dialog cannot be closed by the user.
            AlertDialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                ),
                title = { Text("正在下载更新") },
                text = {
                    Column {
                        // With a positive total, for example 5 MiB done of 20 MiB, this gives
                        // 0.25; coerceIn keeps the bar full if done ever passes total, and a total
                        // of zero or less shows an empty bar.
                        val fraction = if (phase.total > 0) {
                            (phase.done.toFloat() / phase.total).coerceIn(0f, 1f)
                        } else 0f
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                        )
                        // With no known total, only the downloaded amount is shown, such as 3.0
                        // MB.
                        val label = if (phase.total > 0) {
                            "${mb(phase.done)} / ${mb(phase.total)}"
                        } else {
                            mb(phase.done)
                        }
                        Text(
                            label,
                            color = colors.secondary,
                            fontSize = 13.sp,
                        )
                    }
                },
                confirmButton = {},
            )
        }

        // ── 下载完成，等用户点安装 ──────────────────────────────────────
        is AppUpdate.Phase.Ready -> {
            val release = phase.release
            AlertDialog(
                onDismissRequest = { if (!release.required) AppUpdate.later(context) },
                properties = DialogProperties(
                    dismissOnBackPress = !release.required,
                    dismissOnClickOutside = !release.required,
                ),
                title = { Text("下载完成") },
                text = {
                    Column {
                        Notes(colors, release)
                        Text(
                            "点「安装」后在系统页面确认。第一次更新时，手机会让你允许 " +
                                "Trade Flow 安装应用：打开「允许来自此来源的应用」开关，" +
                                "返回后再点一次「安装」。",
                            color = colors.secondary,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(top = 10.dp),
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = { AppUpdate.install(context) }) { Text("安装") }
                },
                dismissButton = if (release.required) null else {
                    { TextButton(onClick = { AppUpdate.later(context) }) { Text("稍后") } }
                },
            )
        }

        // ── 失败 ────────────────────────────────────────────────────────
        is AppUpdate.Phase.Failed -> {
            // A null release means there is no release to download, so only an OK button is shown;
            // with a release, Retry runs download again and Close appears only when the release is
            // not required.
            val release = phase.release
            AlertDialog(
                onDismissRequest = { if (release == null || !release.required) AppUpdate.dismiss() },
                title = { Text(if (release == null) "检查更新" else "更新没有完成") },
                text = { Text(phase.message) },
                confirmButton = {
                    if (release != null) {
                        TextButton(onClick = { scope.launch { AppUpdate.download(context) } }) {
                            Text("重试")
                        }
                    } else {
                        TextButton(onClick = { AppUpdate.dismiss() }) { Text("好的") }
                    }
                },
                dismissButton = if (release == null || release.required) null else {
                    { TextButton(onClick = { AppUpdate.dismiss() }) { Text("关闭") } }
                },
            )
        }
    }
}

@Composable
private fun Notes(colors: ShellColors, release: AppUpdate.Release) {
    // Release notes can be long, so the block is capped at 260 dp and scrolls inside the dialog.
    Column(
        modifier = Modifier
            .heightIn(max = 260.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // The size in brackets is added only when release.size is positive.
        Text(
            "当前 ${BuildConfig.VERSION_NAME} → 新版 ${release.version}" +
                if (release.size > 0) "（${mb(release.size)}）" else "",
            color = colors.secondary,
            fontSize = 13.sp,
        )
        // Blank notes are left out instead of drawing an empty padded line.
        if (release.notes.isNotBlank()) {
            Text(
                release.notes,
                color = colors.primary,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        if (release.required) {
            Text(
                "这个版本需要更新后才能继续使用。",
                color = colors.secondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * Divides by 1024 × 1024 and keeps one decimal, so 1572864 bytes becomes 1.5 MB; Locale.ROOT
 * always uses a dot as the decimal separator, whatever the device locale.
 */
private fun mb(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0))
