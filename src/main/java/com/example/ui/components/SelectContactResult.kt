/*
 * Maps a phonebook search result to one dialog state and writes it to the shared state in a single
 * assignment. The checks run in order, so missing permission wins even when contacts are present.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

/**
 * Decides what the phonebook lookup landed: a single contact, a list to choose
 * from, or nothing at all. Permission trouble is reported rather than treated as
 * silence, because "you have no contact with this name" and "this app cannot read
 * your contacts" are entirely different facts.
 */
internal suspend fun selectContactResult(
    phonebook: VoicePhonebookSearch.Result,
    cleanQuery: String,
    uiState: MutableState<VoiceSearchUiState>,
) {
    val newState = when {
        phonebook.permissionMissing -> VoiceSearchUiState.Error(
            "Venom Voice Search needs permission to read your contacts before it can look up a name. Allow contacts access, then speak again."
        )
        phonebook.contacts.isEmpty() -> VoiceSearchUiState.NotFound(cleanQuery)
        phonebook.contacts.size == 1 -> VoiceSearchUiState.Found(phonebook.contacts.first(), cleanQuery)
        else -> {
            // Among several contacts, a single exact-name match still resolves directly.
            val exact = phonebook.contacts.filter { it.name.equals(cleanQuery, ignoreCase = true) }
            // For the query "anna" with Anna, Annabel and Joanna, only Anna matches the whole
            // name, so it becomes Found; two exact matches fall back to the list, capped at the
            // first five.
            if (exact.size == 1) VoiceSearchUiState.Found(exact.first(), cleanQuery)
            else VoiceSearchUiState.MultipleFound(phonebook.contacts.take(5), cleanQuery)
        }
    }
    uiState.value = newState
}
