/*
 * Deletes one vault file, found by the target's phone and file id, and returns the manager's
 * result.
 */
package com.example.ui.components

import android.content.Context

import com.example.util.ContactDocumentVaultManager

internal suspend fun deleteDriveFile(context: Context, target: ContactDocumentVaultManager.ContactVaultFile): Boolean {
    return ContactDocumentVaultManager.deleteFileFromVault(context, target.phone, target.fileId)
}
