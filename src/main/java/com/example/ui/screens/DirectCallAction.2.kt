/*
 * Binds one enquiry to a call callback, and each invoke passes only its phone number.
 */
package com.example.ui.screens

import com.example.data.model.EnquiryEntity

internal class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() = onDirectCall(enquiry.phone)
}
