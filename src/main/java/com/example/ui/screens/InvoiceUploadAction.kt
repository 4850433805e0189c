/*
 * Wraps a callback and a deal as a no-argument function, so a click forwards this exact deal to
 * the invoice upload callback.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/**
 * InvoiceUploadAction triggers an attachment action for the invoice.
 *
 * on Click:
 * - Executes the callback passing the deal.
 *
 */
class InvoiceUploadAction(
    private val onUploadInvoice: (BusinessContactEntity) -> Unit,
    private val deal: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onUploadInvoice(deal)
    }
}
