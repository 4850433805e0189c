/*
 * Collects an integer flow and sets the shared interaction flag once any positive value arrives.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ManageNotesTemplatesCollector(
    private val hasInteracted: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) hasInteracted.value = true
    }
}
