package com.example.ui.screens

import android.content.Context
import com.example.util.RazorpayXInvoiceManager

/**
 * Callback that sends the given invoice by e-mail.
 */
internal fun sendInvoiceEmailAction(
    context: Context,
    inv: RazorpayXInvoiceManager.BusinessInvoice
): () -> Unit = {
    RazorpayXInvoiceManager.sendInvoiceViaEmail(context, inv)
}
