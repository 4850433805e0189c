/*
 * Searches the device phonebook live for the call-log query, taking the context from the view
 * model's application and passing a limit of 25.
 */
package com.example.ui

import android.app.Application
import com.example.data.model.CallerEntity
import com.example.util.ContactLookupHelper

/** Live phonebook lookup for call-log search. */
class LiveCallLogPhonebookSearch(
    private val viewModel: WhoCallerViewModel,
    private val query: String,
) {
    suspend operator fun invoke(): List<CallerEntity> {
        val phonebook = ContactLookupHelper.searchLivePhonebook(viewModel.getApplication<Application>(), query, 25)
        return phonebook
    }
}
