package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the indicator reply arrives.
suspend fun awaitIndicatorReply(waiter: CompletableDeferred<IndicatorReply>): IndicatorReply = waiter.await()
