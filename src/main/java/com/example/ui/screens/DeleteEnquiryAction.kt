/*
 * Binds one enquiry to a delete callback, handing over the whole entity on each invoke.
 */
package com.example.ui.screens

import com.example.data.model.EnquiryEntity

internal class DeleteEnquiryAction(
    private val onDeleteEnquiry: (EnquiryEntity) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() = onDeleteEnquiry(enquiry)
}
