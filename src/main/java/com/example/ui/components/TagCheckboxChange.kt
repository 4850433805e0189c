/*
 * Applies a checkbox result to one tag: records interaction, then adds the tag when checked and
 * removes it when unchecked.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import kotlin.collections.minus
import kotlin.collections.plus

internal class TagCheckboxChange(
    private val tag: String,
    private val hasInteractedState: MutableState<Boolean>,
    private val tempSelectedTagsState: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        hasInteractedState.value = true
        // Adding a present tag or removing an absent one leaves the set's contents unchanged.
        tempSelectedTagsState.value =
            if (isChecked) tempSelectedTagsState.value + tag else tempSelectedTagsState.value - tag
    }
}
