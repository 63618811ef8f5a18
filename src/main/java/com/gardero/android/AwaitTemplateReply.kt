/*
 * Suspends the caller until the deferred study template reply is completed.
 */
package com.gardero.android

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitTemplateReply(waiter: CompletableDeferred<StudyTemplateReply>): StudyTemplateReply =
    waiter.await()
