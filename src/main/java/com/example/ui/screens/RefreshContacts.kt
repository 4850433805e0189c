/*
 * Reloads the family directory into the shared contacts, failure-message and loading states (the
 * shared directory screen's loadBook).
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryContact
import com.example.data.api.FamilyDirectoryResult

internal suspend fun refreshContacts(
    client: FamilyDirectoryClient,
    contacts: MutableState<List<FamilyDirectoryContact>>,
    failureMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // Loaded replaces the contacts and clears the failure, Unavailable records the message, and
    // Changed is ignored for a list call. isLoading always ends false.
    when (val result = client.listContacts()) {
        is FamilyDirectoryResult.Loaded -> {
            contacts.value = result.contacts
            failureMessage.value = null
        }
        is FamilyDirectoryResult.Unavailable -> failureMessage.value = result.message
        is FamilyDirectoryResult.Changed -> Unit
    }
    isLoading.value = false
}
