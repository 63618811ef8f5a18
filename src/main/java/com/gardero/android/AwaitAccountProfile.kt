package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the page's hello reply arrives.
suspend fun awaitAccountProfile(hello: CompletableDeferred<String>): String = hello.await()
