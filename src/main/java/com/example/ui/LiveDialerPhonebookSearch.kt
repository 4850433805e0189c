/*
 * Searches the device phonebook live for dialer input, taking the context from the view model's
 * application and passing a limit of 15, below the 25 of the other searches.
 */
package com.example.ui

import android.app.Application
import com.example.data.model.CallerEntity
import com.example.util.ContactLookupHelper

/** Live phonebook lookup for dialer search. */
class LiveDialerPhonebookSearch(
    private val viewModel: WhoCallerViewModel,
    private val query: String,
) {
    suspend operator fun invoke(): List<CallerEntity> =
        ContactLookupHelper.searchLivePhonebook(
            context = viewModel.getApplication<Application>(),
            query = query,
            maxResults = 15,
        )
}
