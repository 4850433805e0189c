/*
 * Ends a Compose DisposableEffect by cancelling the Job in messageScope's context, and leaves a
 * scope with no Job untouched.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class JobCancelOnDispose(private val messageScope: CoroutineScope) : DisposableEffectResult {
    override fun dispose() {
        messageScope.coroutineContext[Job]?.cancel()
    }
}
