/*
 * Latches a shared Compose flag to true once a collected count turns positive.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * InteractionCollector
 * 
 * FlowCollector that marks the dialog as interacted with
 * as soon as a positive count is emitted.
 */
class InteractionCollector(
    private val hasInteracted: MutableState<Boolean>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // Zero or negative counts leave the flag as it is, so this collector never resets it.
        if (value > 0) {
            hasInteracted.value = true
        }
    }
}
