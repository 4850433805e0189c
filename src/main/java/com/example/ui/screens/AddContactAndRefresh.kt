/*
 * Saves a new contact through the client, then updates the add dialog and the list according to
 * the result type, clearing isSaving in every branch. On Changed it closes the dialog, shows the
 * result message in a notification and reloads the list. On Loaded it closes the dialog and
 * reloads too.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryContact
import com.example.data.api.FamilyDirectoryResult
import com.example.ui.components.TronConsoleNotifier

private suspend fun addContactAndRefresh(
    client: FamilyDirectoryClient,
    name: String,
    phone: String,
    context: Context,
    isSaving: MutableState<Boolean>,
    addErrorText: MutableState<String?>,
    showAddDialog: MutableState<Boolean>,
    contacts: MutableState<List<FamilyDirectoryContact>>,
    failureMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    when (val result = client.addContact(name, phone)) {
        is FamilyDirectoryResult.Changed -> {
            isSaving.value = false
            addErrorText.value = null
            showAddDialog.value = false
            TronConsoleNotifier.notify(context = context, message = result.message)
            refreshContacts(client, contacts, failureMessage, isLoading)
        }
        is FamilyDirectoryResult.Loaded -> {
            isSaving.value = false
            addErrorText.value = null
            showAddDialog.value = false
            // The returned list is put on screen at once; the reload below still runs after it.
            contacts.value = result.contacts
            refreshContacts(client, contacts, failureMessage, isLoading)
        }
        is FamilyDirectoryResult.Unavailable -> {
            isSaving.value = false
            // showAddDialog is left untouched here, so an open dialog stays open and shows the
            // error for another attempt.
            addErrorText.value = result.message
        }
    }
}
