/*
 * Saves a rendered scan into a contact's vault, taking the title, tag, filter and notes from
 * current UI state.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager

/**
 * Stores the finished scan in the contact's vault; the tag is appended to the title as "[#tag]".
 */
internal suspend fun saveScanToVault(
    context: Context,
    phone: String,
    contactName: String,
    ready: Bitmap,
    documentTitle: MutableState<String>,
    documentTag: MutableState<String>,
    selectedFilter: MutableState<CamScanFilter>,
    documentNotes: MutableState<String>
): ContactDocumentVaultManager.ContactVaultFile? {
    // "Lease" with tag "home" becomes "Lease [#home]", and an empty tag still leaves " [#]". The
    // filter is stored by its enum name, and the vault result, possibly null, is returned
    // unchanged.
    return ContactDocumentVaultManager.addBitmapToVault(
        context,
        phone,
        contactName,
        ready,
        "${documentTitle.value} [#${documentTag.value}]",
        selectedFilter.value.name,
        documentNotes.value
    )
}
