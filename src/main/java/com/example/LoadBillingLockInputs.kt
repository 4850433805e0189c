/*
 * Reads two billing checks, demo account and expired daily cloud sync, into one BillingLockInputs
 * value.
 */
package com.example

import com.example.util.ComputeBillingManager

internal fun loadBillingLockInputs(context: android.content.Context): BillingLockInputs {
    return BillingLockInputs(
        isDemoAccount = ComputeBillingManager.isDemoAccount(context),
        isDailySyncExpired = ComputeBillingManager.isDailyCloudSyncExpired(context)
    )
}
