/*
 * Binds normPhone and displayName to onOpenEditContact, giving a no-argument callback that
 * forwards both.
 */
package com.example.ui.screens

private class EditContactAction(
    private val onOpenEditContact: (String, String) -> Unit,
    private val normPhone: String,
    private val displayName: String
) : () -> Unit {
    override fun invoke() {
        onOpenEditContact(normPhone, displayName)
    }
}
