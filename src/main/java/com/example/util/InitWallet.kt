package com.example.util

import android.content.Context

/**
 * Restores the wallet from the local store, logging a warning when that fails.
 */
internal fun initWallet(appContext: Context?) {
    try {
        ComputeBillingManager.restoreWalletFromLocalStore(appContext!!)
    } catch (e: Exception) {
        SafeLog.w("ComputeBillingManager", "The wallet could not be started on this device")
    }
}
