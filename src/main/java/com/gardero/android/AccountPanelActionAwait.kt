/*
 * Suspends the caller until the deferred account panel action result is completed.
 */
package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitAccountPanelAction(waiter: CompletableDeferred<AccountActionResult>): AccountActionResult =
    waiter.await()
