/*
 * Wraps a callback and a deal as a no-argument function, so a click forwards this exact deal to
 * the agreement upload callback.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/**
 * AgreementUploadAction triggers an attachment action for the agreement.
 *
 * on Click:
 * - Executes the callback passing the deal.
 * 
 */
class AgreementUploadAction(
    private val onUploadAgreement: (BusinessContactEntity) -> Unit,
    private val deal: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onUploadAgreement(deal)
    }
}
