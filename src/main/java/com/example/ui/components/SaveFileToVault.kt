/*
 * Stores one content URI in the vault, reading the client phone and name from caller-held state at
 * the moment it runs.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.util.ContactDocumentVaultManager
import kotlinx.coroutines.CoroutineScope

internal class SaveFileToVault(
    private val context: Context,
    private val uri: Uri,
    private val uploadClientPhone: MutableState<String>,
    private val uploadClientName: MutableState<String>
) {
    /**
     * Both state values are read when invoked, not when the object is built, so edits made after
     * creation still apply. ifBlank also treats whitespace-only input as blank.
     */
    suspend operator fun invoke(
        scope: CoroutineScope
    ): ContactDocumentVaultManager.ContactVaultFile {
        // Blank inputs fall back to the shared drive bucket and a generic name
        return ContactDocumentVaultManager.addFileToVault(
            context = context,
            phone = uploadClientPhone.value.ifBlank { "Business_Drive" },
            contactName = uploadClientName.value.ifBlank { "Work Document" },
            uri = uri
        )
    }
}
