/*
 * Suspends until the given deferred completes, then returns its Boolean result.
 */
package com.example

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDecision(answer: CompletableDeferred<Boolean>): Boolean {
    return answer.await()
}
