/*
 * Archives one contact by forwarding it to archiveContact together with the client, context and
 * the list, failure and loading states, with target moved to the last argument.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryContact

private suspend fun archiveContactAndRefresh(
    target: FamilyDirectoryContact,
    client: FamilyDirectoryClient,
    context: Context,
    contacts: MutableState<List<FamilyDirectoryContact>>,
    failureMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    archiveContact(client, context, contacts, failureMessage, isLoading, target)
}
