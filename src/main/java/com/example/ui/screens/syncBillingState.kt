/*
 * Syncs billing with the cloud, then waits for the overview fetch; any exception is logged and not
 * rethrown.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.ComputeBillingManager
import com.example.util.SafeLog

private suspend fun syncBillingState(context: Context) {
    try {
        ComputeBillingManager.syncWithCloud(context, true)
        // join suspends until the fetch started here has finished.
        ComputeBillingManager.fetchBillingCycleOverview(context, true).join()
    } catch (e: Exception) {
        SafeLog.w("OutstandingPaymentLockScreen", "Something in this part did not work", e)
    }
}
