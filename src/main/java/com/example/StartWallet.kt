/*
 * Starts the billing wallet through ComputeBillingManager for the given context.
 */
package com.example

import com.example.util.ComputeBillingManager

internal fun startWallet(context: android.content.Context) {
    ComputeBillingManager.initWallet(context)
}
