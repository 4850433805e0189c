/*
 * Reloads the contact list by passing the shared contacts, failure-message and loading states
 * straight through to loadBook.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryContact

private suspend fun refreshContacts(
    client: FamilyDirectoryClient,
    contacts: MutableState<List<FamilyDirectoryContact>>,
    failureMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    loadBook(client, contacts, failureMessage, isLoading)
}
