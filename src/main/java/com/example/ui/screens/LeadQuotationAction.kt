/*
 * Click handler that passes the whole lead entity to onOpenSendQuotation, not just its phone
 * number.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class LeadQuotationAction(
    private val onOpenSendQuotation: (BusinessContactEntity) -> Unit,
    private val lead: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onOpenSendQuotation(lead)
    }
}
