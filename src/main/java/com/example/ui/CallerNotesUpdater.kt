/*
 * Saves a caller's notes through the repository when invoked.
 */
package com.example.ui

class CallerNotesUpdater(private val viewModel: WhoCallerViewModel, private val phone: String, private val notes: String) {
    suspend operator fun invoke() {
        viewModel.repository.updateCallerNotes(phone, notes)
    }
}
