package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the alert reply arrives.
suspend fun awaitAlertReply(waiter: CompletableDeferred<AlertReply>): AlertReply = waiter.await()
