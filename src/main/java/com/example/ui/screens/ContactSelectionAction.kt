/*
 * Turns a selected contact into a no-argument callback that click handlers can call.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

/**
 * Click action that passes the contact's name (or "Staff" when the name is blank) and phone on.
 */
internal class ContactSelectionAction(
    private val onContactSelected: (String, String) -> Unit,
    private val contact: CallerEntity
) : () -> Unit {
    /**
     * A blank name, such as "  ", is passed on as "Staff".
     */
    override fun invoke() {
        onContactSelected(contact.name.ifBlank { "Staff" }, contact.phone)
    }
}
