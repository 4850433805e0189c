/*
 * Chooses at click time whether the row's caller is edited as a contact or marked as a new lead.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity
import com.example.data.model.StaffCallLogEntity

private class MarkLeadOrEditAction(
    private val lead: BusinessContactEntity?,
    private val onOpenEditContact: (BusinessContactEntity) -> Unit,
    private val onMarkLead: (String, String, Boolean) -> Unit,
    private val normCustPhone: String,
    private val log: StaffCallLogEntity
) : () -> Unit {
    override fun invoke() {
        // A known contact is edited; an unknown number is marked as a new lead.
        if (lead != null) {
            // Any matched contact opens the editor, even one whose isLead is false.
            onOpenEditContact(lead)
        } else {
            // Passes the normalized phone rather than the raw one, with true as the third flag.
            onMarkLead(normCustPhone, log.customerName, true)
        }
    }
}
