/*
 * Passes the contact, unaltered, to the start-new-lead callback; the caller decides whether it
 * becomes a reorder or an enquiry.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/** Dispatches the "start new lead" / reorder callback for a delivered contact. */
internal class StartNewLeadAction(
    private val onStartNewLead: (BusinessContactEntity) -> Unit,
    private val delivery: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onStartNewLead(delivery)
    }
}
