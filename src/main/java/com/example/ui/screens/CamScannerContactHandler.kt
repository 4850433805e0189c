/*
 * A (phone, name) callback that only publishes the pair through the supplied state, so readers of
 * that state recompose with the chosen contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// ===================== CALLCARD CAMSCANNERCONTACTHANDLER ZONE =====================

/** Handler to open Cam Scanner for a contact. */
internal class CamScannerContactHandler(
    private val activeCamScannerContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        // A later call overwrites the pair, and nothing here sets the state back to null.
        activeCamScannerContact.value = Pair(phone, name)
    }
}
// ===================== END CALLCARD CAMSCANNERCONTACTHANDLER ZONE =====================
