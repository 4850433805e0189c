/*
 * Starts the billing overview fetch at most once and skips it while the breakdown is already
 * shown.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ComputeBillingManager

private fun fetchBreakdownOnce(
    showTheBreakdown: Boolean,
    context: Context,
    askedForTheWholeBreakdown: MutableState<Boolean>
) {
    if (showTheBreakdown || askedForTheWholeBreakdown.value) return
    // The flag is set before the fetch starts, so later calls return early.
    askedForTheWholeBreakdown.value = true
    ComputeBillingManager.fetchBillingCycleOverview(context, true)
}
