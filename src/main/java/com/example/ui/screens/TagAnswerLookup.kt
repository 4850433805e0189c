/*
 * Answers a tag query by passing the merged contacts, the selected tag filters, the current gate
 * and the active tag to peopleUnderLabels.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.ui.components.TagFilterGate

private class TagAnswerLookup(
    private val allMergedContacts: List<CallerEntity>,
    private val activeTag: String,
    private val selectedTagFilters: MutableState<Set<String>>,
    private val tagFilterGate: MutableState<TagFilterGate>
) {
    /**
     * Both states are read when answer runs, not when the object is built.
     */
    suspend fun answer(): List<CallerEntity> =
        peopleUnderLabels(
            allMergedContacts,
            selectedTagFilters.value,
            tagFilterGate.value,
            activeTag
        )
}
