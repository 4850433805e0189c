/*
 * Binds one client to the start-new-lead callback as a no-argument action that passes that client.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class StartNewLeadAction(
    private val onStartNewLead: (BusinessContactEntity) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() = onStartNewLead(client)
}
