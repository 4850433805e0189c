/*
 * A no-argument handler that hands the captured contact, unchanged, to onDeleteContact whenever it
 * is invoked.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class DeleteContactAction(
    private val onDeleteContact: (BusinessContactEntity) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onDeleteContact(contact)
    }
}
