/*
 * Delegates payment confirmation to ComputeBillingManager.confirmPaymentWithMaster for the given
 * context.
 */
package com.example.util

import android.content.Context

internal suspend fun markPaymentSettledLocally(context: Context) {
    ComputeBillingManager.confirmPaymentWithMaster(context)
}
