/*
 * When invoked, passes the edit callback a copy of the contact with status set to PENDING_APPROVAL
 * and the notes replaced by a re-dispatch note.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class EditContactCopyAction(
    private val delivery: BusinessContactEntity,
    private val onEditContact: (BusinessContactEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        onEditContact(
            delivery.copy(
                deliveryStatus = "PENDING_APPROVAL",
                notes = "Re-dispatched for delivery approval"
            )
        )
    }
}
