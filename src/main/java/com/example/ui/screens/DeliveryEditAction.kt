/*
 * Binds one delivery record to the edit callback as a no-argument function for click handlers.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class DeliveryEditAction(
    private val onEditContact: (BusinessContactEntity) -> Unit,
    private val delivery: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        onEditContact(delivery)
    }
}
