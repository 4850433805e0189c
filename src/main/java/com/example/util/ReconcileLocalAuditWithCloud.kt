package com.example.util

import android.content.Context

/**
 * Validates the current billing cycle against the local audit log and clears the tamper alert
 * when the two agree.
 */
internal fun reconcileLocalAuditWithCloud(context: Context): FeatureUsageAuditLogger.BillingAuditValidationResult {
    val state = ComputeBillingManager._walletState.value
    val itemizedBreakdown = state.billingCycle.itemizedBreakdown
    val result = FeatureUsageAuditLogger.reconcileAndValidateBilling(
        context,
        itemizedBreakdown,
        state.billingCycle.cycleStartDate,
        state.billingCycle.totalComputeMinutes,
        state.billingCycle.accruedAmountInr
    )
    if (result.isValid) {
        ComputeBillingManager._billingTamperAlert.value = null
    }
    return result
}
