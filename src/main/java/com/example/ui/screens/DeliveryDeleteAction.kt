/*
 * Binds one delivery record to the delete callback, giving a no-argument function that can serve
 * as a click handler.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class DeliveryDeleteAction(
    private val onDeleteDelivery: (BusinessContactEntity) -> Unit,
    private val delivery: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() {
        onDeleteDelivery(delivery)
    }
}
