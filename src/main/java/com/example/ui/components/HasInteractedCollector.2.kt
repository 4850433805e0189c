/*
 * Collects an integer flow and latches a shared Compose state flag once any positive value
 * arrives.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * HasInteractedCollector - Flow collector that marks when user has interacted.
 */
class HasInteractedCollector(
    private val hasInteractedDelegate: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative values are ignored, and nothing here ever resets the flag to false.
        if (value > 0) hasInteractedDelegate.value = true
    }
}
