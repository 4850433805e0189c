/*
 * Builds a timestamped file name and a target folder from the current upload state, then hands the
 * gallery image to the vault and returns the stored file, or null.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager

internal fun galleryUploadSaved(      context: Context,
    uri: Uri,
    uploadTargetCategory: MutableState<BusinessDocCategory>,
    uploadClientPhone: MutableState<String>,
    uploadClientName: MutableState<String>): ContactDocumentVaultManager.ContactVaultFile? {
    // Posters get a singular prefix; every other category uses its lowercase name.
    val prefix = when (uploadTargetCategory.value) {
        BusinessDocCategory.POSTERS -> "poster"
        else -> uploadTargetCategory.value.name.lowercase()
    }
    // Blank state falls back to defaults: an empty phone stores under Business_Drive, and an empty
    // name becomes Work Document.
    val folderPhone = uploadClientPhone.value.ifBlank { "Business_Drive" }
    val clientName = uploadClientName.value.ifBlank { "Work Document" }
    // The name always ends in .jpg whatever the source format, so a POSTERS upload at 1234 ms
    // becomes poster_1234.jpg.
    return ContactDocumentVaultManager.addFileToVault(
        context = context,
        uri = uri,
        phone = folderPhone,
        contactName = clientName,
        title = "${prefix}_${System.currentTimeMillis()}.jpg"
    )
}
