/*
 * Collects integer values from a flow and sets the shared Compose flag to true once any positive
 * value arrives.
 */
package com.example.ui.components

class InteractionCollector(private val hasInteractedState: androidx.compose.runtime.MutableState<Boolean>) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative values leave the flag as it is, so it can only ever turn true here.
        if (value > 0) {
            hasInteractedState.value = true
        }
    }
}
