/*
 * Returns a two-argument callback that sets activeFilesVaultContact to the phone and name pair,
 * replacing any earlier value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun FilesVaultContactAction(activeFilesVaultContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { phone: String, name: String -> activeFilesVaultContact.value = phone to name }
}
