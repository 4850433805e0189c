/*
 * Fetches every vault file across all contacts, plus the total stored bytes, and publishes both to
 * Compose state. It runs on whatever dispatcher the caller uses.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.util.ContactDocumentVaultManager

internal suspend fun loadDriveFiles(
    context: Context,
    allDriveFiles: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
    totalStorageBytes: MutableLongState
) {
    val files = ContactDocumentVaultManager.getAllVaultFilesAcrossContacts(context)
    val totalBytes = ContactDocumentVaultManager.getTotalVaultStorageBytes(context)
    // Both queries finish before either state is written, so the two state updates happen back to
    // back.
    allDriveFiles.value = files
    totalStorageBytes.longValue = totalBytes
}
