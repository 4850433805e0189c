/*
 * Packs a contact with a name-and-phone callback into a no-argument function that reports that
 * contact.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity

internal class ContactSelectedCallback(
    private val onContactSelected: (String, String) -> Unit,
    private val contact: CallerEntity
) : () -> kotlin.Unit {
    override operator fun invoke() {
        onContactSelected(contact.name, contact.phone)
    }
}
