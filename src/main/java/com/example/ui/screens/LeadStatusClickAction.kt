/*
 * Click handler that passes the lead's phone and the chosen status st to onUpdateLeadStatus, in
 * that order.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class LeadStatusClickAction(
    private val onUpdateLeadStatus: (String, String) -> Unit,
    private val lead: BusinessContactEntity,
    private val st: String
) : () -> Unit {
    override fun invoke() {
        onUpdateLeadStatus(lead.phone, st)
    }
}
