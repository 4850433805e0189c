/*
 * Binds one client to the delete callback as a no-argument action that passes that client.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class CurrentClientDeleteAction(
    private val onDeleteClient: (BusinessContactEntity) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() = onDeleteClient(client)
}
