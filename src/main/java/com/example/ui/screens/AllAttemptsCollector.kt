/*
 * Collects a flow of attempt lists and publishes each emitted list as the current value of a
 * produceState scope.
 */
package com.example.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.example.data.model.SignInAttemptEntity
import kotlinx.coroutines.flow.FlowCollector

private class AllAttemptsCollector<T>(
    private val scope: ProduceStateScope<List<SignInAttemptEntity>>,
) : FlowCollector<List<SignInAttemptEntity>> {
    /**
     * Each emission replaces the whole list; nothing is merged with earlier values.
     */
    override suspend fun emit(value: List<SignInAttemptEntity>) { scope.value = value }
}
