package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the account action result arrives.
suspend fun awaitAccountActionResult(waiter: CompletableDeferred<AccountActionResult>):
  AccountActionResult = waiter.await()
