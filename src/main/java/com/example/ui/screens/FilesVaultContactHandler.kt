/*
 * Acts as a (phone, name) callback whose only effect is storing the pair in the given state, so
 * composables that read that state recompose.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// ===================== CALLCARD FILESVAULTCONTACTHANDLER ZONE =====================

/** Handler to open Files Vault for a contact. */
internal class FilesVaultContactHandler(
    private val activeFilesVaultContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        // Each call replaces any earlier pair, and this class never resets the state to null.
        activeFilesVaultContact.value = Pair(phone, name)
    }
}
// ===================== END CALLCARD FILESVAULTCONTACTHANDLER ZONE =====================
