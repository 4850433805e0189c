/*
 * Reads the wallet state, adds the same minute count to both balance and lifetime purchases,
 * writes both to secure prefs and then republishes the state, all inside one lock so two
 * concurrent credits cannot read the same previous value.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Credits purchased minutes to the wallet while holding the wallet mutex,
 * persisting the new balance and total before updating the shared state.
 */
internal suspend fun addPurchasedMinutesLocked(minutes: Int, context: Context) {
    ComputeBillingManager.mutex.withLock {
        val prev = ComputeBillingManager._walletState.value
        // Both figures grow by the same amount, e.g. balance 30 and total 100 plus 60 minutes give
        // 90 and 160.
        val nextBalance        = prev.balanceMinutes + minutes
        val nextTotalPurchased = prev.totalMinutesPurchased + minutes

        // Persist first, then publish the new in-memory state.
        ComputeBillingManager.getSecurePrefs(context).edit()
            .putInt("wallet_balance_minutes",   nextBalance)
            .putInt("wallet_purchased_minutes", nextTotalPurchased)
            .apply()

        ComputeBillingManager._walletState.value = prev.copy(
            balanceMinutes        = nextBalance,
            totalMinutesPurchased = nextTotalPurchased
        )
    }
}
