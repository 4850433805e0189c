package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier
import com.example.util.RazorpayXInvoiceManager

/**
 * Callback that marks the given invoice as paid with an admin payment id and notifies the user.
 */
internal fun markInvoicePaidAction(
    context: Context,
    inv: RazorpayXInvoiceManager.BusinessInvoice
): () -> Unit = {
    RazorpayXInvoiceManager.markInvoicePaid(
        context, inv.id, "pay_admin_" + System.currentTimeMillis()
    )
    TronConsoleNotifier.notify(context, "Marked invoice as PAID")
}
