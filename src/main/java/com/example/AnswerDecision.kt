package com.example

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for [answer], but gives up after 180 ms.
 *
 * Returns null when the wait timed out.
 */
suspend fun awaitAnswerDecision(answer: CompletableDeferred<Boolean>): Boolean? =
    withTimeoutOrNull(180L) { answer.await() }
