/*
 * Runs an account panel against a trading session, writing results into Compose states that the
 * caller owns and passes to every function. Actions set a busy marker, post a notice, and reload
 * the panel if asked. Export runs an action, saves the returned text to a cache file and offers it
 * through a share chooser.
 */
package com.gardero.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Loads the panel state when the page is ready; keeps an already shown state if loading fails.
private suspend fun loadAccountPanel(
    session: TradingSession,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
) {
    // Until the page is ready, no state changes.
    if (!session.pageReady) return
    val (loaded, message) = session.loadAccountPanel()
    if (loaded != null) {
        account.value = loaded
        loadError.value = null
    } else if (account.value == null) {
        // An error is shown only when nothing was loaded before; an empty message falls back to
        // the default text.
        loadError.value = message.ifEmpty { "暂时无法读取账号信息，请稍后重试。" }
    }
}

private suspend fun runAccountPanelAction(
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
    action: String,
    payload: JSONObject = JSONObject(),
    reload: Boolean = true,
): AccountActionResult {
    // Holds the running action's name, so the UI can tell which action is in progress.
    busy.value = action
    val result = session.runAccountPanelAction(action, payload)
    busy.value = null
    if (result.ok) {
        if (result.message.isNotEmpty()) notice.value = result.message
        if (reload) loadAccountPanel(session, account, loadError)
    } else if (!result.documentChanged) {
        notice.value = result.message.ifEmpty { "操作暂未完成，请稍后重试。" }
    }
    return result
}

/**
 * The label also becomes the copied marker, so the UI can show which value was copied.
 */
private fun copy(context: Context, copiedValue: MutableState<String?>, value: String, label: String) { context.getSystemService(Context.CLIPBOARD_SERVICE).let { (it as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value)) }; copiedValue.value = label }

private fun switchTo(beforeSwitch: () -> Unit, onSwitch: (AccountScreen) -> Unit, screen: AccountScreen) { beforeSwitch(); onSwitch(screen) }

private fun exportAccount(
    scope: CoroutineScope,
    context: Context,
    session: TradingSession,
    busy: MutableState<String?>,
    notice: MutableState<String?>,
    account: MutableState<AccountPanelState?>,
    loadError: MutableState<String?>,
) = scope.launch {
    // Export skips the reload, since only the returned text is needed.
    val result = runAccountPanelAction(session, busy, notice, account, loadError, "export-account", reload = false)
    val text = result.exportText ?: return@launch
    if (!result.ok) return@launch
    // Clears any success notice before the chooser opens.
    notice.value = null
    try {
        val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The suffix is in whole seconds, so 12345 ms gives 12.
        val file = File(exportDir, "trade-flow-account-export-${System.currentTimeMillis() / 1000}.json").also { it.writeText(text) }
        // The authority is the package name plus ".exports", and the read grant lets the chosen
        // app open the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.exports", file)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "导出账号数据"))
    } catch (_: Exception) { notice.value = "导出文件没有保存成功，请重试。" }
}
