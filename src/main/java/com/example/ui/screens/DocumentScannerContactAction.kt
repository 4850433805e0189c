/*
 * Returns a callback that stores phone and then name as a pair in activeDocumentScannerContact,
 * overwriting any earlier pair.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun DocumentScannerContactAction(activeDocumentScannerContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { phone: String, name: String -> activeDocumentScannerContact.value = phone to name }
}
