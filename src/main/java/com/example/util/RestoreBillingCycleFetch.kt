/*
 * Suspends until the job returned by the billing-cycle overview fetch completes.
 */
package com.example.util

import android.content.Context

internal suspend fun restoreBillingCycleFetch(context: Context) {
    ComputeBillingManager.fetchBillingCycleOverview(context).join()
}
