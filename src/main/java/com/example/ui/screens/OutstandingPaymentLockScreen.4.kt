/*
 * Maps an INR amount onto the matching figure in an overview's convertedAmounts by checking the
 * outstanding, accrued, compute and seat totals.
 */
package com.example.ui.screens

import com.example.util.ComputeBillingManager

// Picks the converted figure whose INR amount matches the given amount, or null when none matches.
private fun masterConvertedFigure(
    overview: ComputeBillingManager.BillingCycleOverview,
    amountMatching: Double
): Double? {
    val conv = overview.convertedAmounts
    // The first match within 0.01 wins, so equal totals resolve to outstanding first, and amounts
    // of zero or below always give null. For example, 250.004 against an outstanding 250.0 returns
    // conv.outstanding.
    return when {
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.outstandingAmountInr) < 0.01 -> conv.outstanding
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.accruedAmountInr) < 0.01 -> conv.total
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.computeSubtotalInr) < 0.01 -> conv.computeSubtotal
        amountMatching > 0.0 && kotlin.math.abs(amountMatching - overview.seatSubtotalInr) < 0.01 -> conv.seatSubtotal
        else -> null
    }
}
