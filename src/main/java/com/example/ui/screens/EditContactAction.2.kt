/*
 * Binds one contact to onEditContact so it can be used as a no-argument click handler.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class EditContactAction(
    private val onEditContact: (BusinessContactEntity) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onEditContact(contact)
    }
}
