package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

// Suspends until the drawing tools state arrives.
suspend fun awaitDrawingTools(waiter: CompletableDeferred<DrawingToolsState>): DrawingToolsState =
  waiter.await()
