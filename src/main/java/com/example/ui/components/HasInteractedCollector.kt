/*
 * Feeds integer emissions from a flow into a shared Compose boolean flag, which it only ever sets
 * to true.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks the dialog as interacted with once a positive value is emitted.
 */
internal class HasInteractedCollector(
    private val hasInteractedDelegate: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero or negative counts leave the flag as it was.
        if (value > 0) {
            hasInteractedDelegate.value = true
        }
    }
}
