/*
 * Runs a live device-phonebook search for the query with a limit of 25, the same call the call-log
 * search makes, taking the context from the view model's application.
 */
package com.example.ui

import android.app.Application
import com.example.data.model.CallerEntity
import com.example.util.ContactLookupHelper

/**
 * On-the-fly device phonebook lookup for search.
 */
class LivePhonebookSearch(
    private val viewModel: WhoCallerViewModel,
    private val query: String,
) {
    suspend operator fun invoke(): List<CallerEntity> =
        ContactLookupHelper.searchLivePhonebook(
            context = viewModel.getApplication<Application>(),
            query = query,
            maxResults = 25,
        )
}
