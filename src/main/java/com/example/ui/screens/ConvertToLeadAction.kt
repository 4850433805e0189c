/*
 * Binds one enquiry to a lead-conversion callback, handing over the whole entity on invoke.
 */
package com.example.ui.screens

import com.example.data.model.EnquiryEntity

internal class ConvertToLeadAction(
    private val onConvertToLead: (EnquiryEntity) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() { onConvertToLead(enquiry) }
}
