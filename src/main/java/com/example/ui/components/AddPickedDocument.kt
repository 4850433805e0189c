/*
 * Forwards a picked file to ContactDocumentVaultManager.addFileToVault, reading the notes and
 * title from their state holders at call time and returning its possibly null result unchanged.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

internal fun addPickedDocument(
    context: Context,
    phone: String,
    contactName: String,
    uri: Uri,
    documentNotes: MutableState<String>,
    documentTitle: MutableState<String>
): ContactDocumentVaultManager.ContactVaultFile? {
    return ContactDocumentVaultManager.addFileToVault(context, phone, contactName, uri, documentNotes.value, documentTitle.value)
}
