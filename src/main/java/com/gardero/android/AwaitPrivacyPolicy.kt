package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the privacy policy location arrives.
suspend fun awaitPrivacyPolicy(waiter: CompletableDeferred<PrivacyPolicyLocation>): PrivacyPolicyLocation =
  waiter.await()
