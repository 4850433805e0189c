/*
 * Handler that stores the phone and name it receives as the files vault target, not a captured
 * contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class ActiveFilesVaultClick(
    private val activeFilesVaultContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeFilesVaultContact.value = phone to name
    }
}
