package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the account panel reply arrives.
suspend fun awaitAccountPanel(
  waiter: CompletableDeferred<Pair<AccountPanelState, String>>,
): Pair<AccountPanelState, String> = waiter.await()
