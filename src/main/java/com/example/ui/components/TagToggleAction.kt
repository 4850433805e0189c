/*
 * Toggles one tag in the shared pending selection on each call, removing it when the captured
 * isSelected is true and adding it otherwise.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlin.collections.minus
import kotlin.collections.plus

internal class TagToggleAction(
    private val isSelected: Boolean,
    private val tag: String,
    private val hasInteractedState: MutableState<Boolean>,
    private val tempSelectedTagsState: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        hasInteractedState.value = true
        // Builds a new set rather than mutating, so the state holder receives a fresh value.
        tempSelectedTagsState.value =
            if (isSelected) tempSelectedTagsState.value - tag else tempSelectedTagsState.value + tag
    }
}
