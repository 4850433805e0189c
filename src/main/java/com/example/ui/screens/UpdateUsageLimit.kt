/*
 * Sets a new spending limit through the billing manager and turns its Result into a status message
 * and a success flag for the screen.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.ComputeBillingManager
import java.util.Locale

/**
 * Push the new limit into [ComputeBillingManager.setUsageLimit] and report
 * the outcome through the status states. On success [onTopUpSuccess] is
 * called as well.
 */
internal suspend fun updateUsageLimit(
    ctx: Context,
    newLimit: Double,
    onTopUpSuccess: () -> Unit,
    statusMessage: MutableState<String?>,
    isSuccessStatus: MutableState<Boolean>,
) {
    val result = ComputeBillingManager.setUsageLimit(ctx, newLimit)
    result.onSuccess {
        // Locale.US with two decimals keeps the dot as the separator on every device, so a limit
        // of 1500.0 shows as 1500.00 after the currency sign.
        statusMessage.value = "Your limit is now \u20b9${String.format(Locale.US, "%.2f", newLimit)}"
        isSuccessStatus.value = true
        // The callback runs only after both states are set.
        onTopUpSuccess()
    }.onFailure { e ->
        statusMessage.value = "Failed to update limit: ${e.message}"
        // The message reuses the exception's own text, which may be null.
        isSuccessStatus.value = false
    }
}
