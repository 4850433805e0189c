/*
 * Reads the current text from four Compose state holders and passes it to the vault manager, which
 * stores it as a text note. The function returns the vault file record that the manager produces.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

internal suspend fun addNoteToVault(
    context: Context,
    noteClientPhone: MutableState<String>,
    noteClientName: MutableState<String>,
    noteTitle: MutableState<String>,
    noteContent: MutableState<String>
): ContactDocumentVaultManager.ContactVaultFile {
    // Notes without a client are filed under a generic drive contact
    val clientPhone = noteClientPhone.value.ifBlank { "Business_Drive" }
    // ifBlank also treats whitespace-only input as missing, so a name made only of spaces falls
    // back to this default as well.
    val clientName = noteClientName.value.ifBlank { "Work Note" }

    return ContactDocumentVaultManager.addTextNoteToVault(
        context = context,
        contactPhone = clientPhone,
        contactName = clientName,
        title = noteTitle.value,
        content = noteContent.value
    )
}
