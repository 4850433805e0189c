/*
 * Implements the two-string function type, so it can be handed anywhere a (phone, name) callback
 * is expected. At call time it chooses between an external callback and local state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// ===================== CALLCARD SAVECONTACTHANDLER ZONE =====================

/** Handler for saving a contact: forwards to the callback if present, otherwise opens the in-screen save sheet. */
internal class SaveContactHandler(
    private val onSaveContactClick: ((String, String) -> Unit)?,
    private val activeSaveContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        // The check runs on every call, and the pair is stored only when no callback was supplied.
        if (onSaveContactClick != null) {
            onSaveContactClick(phone, name)
        } else {
            activeSaveContact.value = Pair(phone, name)
        }
    }
}
// ===================== END CALLCARD SAVECONTACTHANDLER ZONE =====================
