/*
 * Groups a key, headline and contact name with that contact's vault files.
 */
package com.example.ui.screens

import com.example.util.ContactDocumentVaultManager

data class DriveNumberFolder(
    val key: String,
    val headline: String,
    val contactName: String,
    val files: List<ContactDocumentVaultManager.ContactVaultFile>,
) {
    /**
     * Recomputed from files on every read, and zero when the list is empty.
     */
    val fileCount: Int get() = files.size
}
