/*
 * Creates a Razorpay order for the current billing cycle's payable amount. Every outcome, even a
 * created order, comes back as a failed Result carrying a message.
 */
package com.example.util

import android.content.Context

internal class SettleInvoiceNowBlock(private val context: Context) {
    suspend fun run(): Result<ComputeBillingManager.BillingInvoice> {
        return try {
            val cycle = ComputeBillingManager._walletState.value.billingCycle
            // The first positive of total payable, outstanding and accrued wins, so 0.0, 250.0,
            // 80.0 gives 250.0. Accrued is used even when it is zero, and the floor below then
            // lifts it to 1.0.
            val totalPayable = if (cycle.totalPayableInr > 0.0) cycle.totalPayableInr else
                if (cycle.outstandingAmountInr > 0.0) cycle.outstandingAmountInr else cycle.accruedAmountInr
            val finalAmount = totalPayable.coerceAtLeast(1.0)

            val order = ComputeBillingManager.createRazorpayOrder(context, finalAmount).getOrNull()
            if (order != null) {
                Result.failure(Exception("Pending payment completion for order ${order.orderId} (Amount: ₹$finalAmount)"))
            } else {
                Result.failure(Exception("Could not initiate Razorpay order for settlement"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
