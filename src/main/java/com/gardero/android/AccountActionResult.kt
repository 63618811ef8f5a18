package com.gardero.android

/** UI-ready result for native account actions. */
data class AccountActionResult(
    val ok: Boolean,
    val message: String,
    val documentChanged: Boolean = false,
    val exportText: String? = null,
    val syncUsage: AccountSyncUsage? = null,
    val smoothness: Boolean? = null,
)
