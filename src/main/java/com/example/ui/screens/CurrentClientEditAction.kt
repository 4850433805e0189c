/*
 * Binds one client to the contact-edit callback as a no-argument action that passes that client.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class CurrentClientEditAction(
    private val onEditContact: (BusinessContactEntity) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() = onEditContact(client)
}
