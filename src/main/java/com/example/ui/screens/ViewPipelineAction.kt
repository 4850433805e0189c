/*
 * Binds one enquiry to a pipeline callback, and invoking it passes only the enquiry's phone.
 */
package com.example.ui.screens

import com.example.data.model.EnquiryEntity

internal class ViewPipelineAction(
    private val onViewPipeline: (String) -> Unit,
    private val enquiry: EnquiryEntity
) : () -> Unit {
    override fun invoke() = onViewPipeline(enquiry.phone)
}
