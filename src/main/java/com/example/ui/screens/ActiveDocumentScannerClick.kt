/*
 * Handler that records the given phone and name pair as the document scanner target, overwriting
 * any earlier pair.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class ActiveDocumentScannerClick(
    private val activeDocumentScannerContact: MutableState<Pair<String, String>?>
) : (String, String) -> Unit {
    override fun invoke(phone: String, name: String) {
        activeDocumentScannerContact.value = phone to name
    }
}
