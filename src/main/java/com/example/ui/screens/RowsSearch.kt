/*
 * Ranks the tag-filtered contacts against the query with SmartSearchHelper.searchAndRank, also
 * passing it the live phonebook matches.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.util.SmartSearchHelper

private class RowsSearch(
    private val query: String,
    private val tagFilteredContacts: MutableState<List<CallerEntity>>,
    private val livePhonebookMatches: MutableState<List<CallerEntity>>
) {
    /**
     * Both states are read when rows is called.
     */
    suspend fun rows(): List<CallerEntity> =
        SmartSearchHelper.searchAndRank(
            tagFilteredContacts.value,
            query,
            overlayCallers = livePhonebookMatches.value
        )
}
