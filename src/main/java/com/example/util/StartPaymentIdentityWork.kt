/*
 * Forwards a payment request, with the caller's identity details unchanged, to
 * PaymentGatewayHelper.proceedWithIdentity.
 */
package com.example.util

import android.app.Activity
import android.content.SharedPreferences

internal fun startPaymentIdentityWork(
        activity: Activity,
        amountInr: Double,
        packageType: String,
        description: String,
        name: String,
        phone: String,
        currentEmail: String,
        localSettings: SharedPreferences,
        secureAuthVault: SharedPreferences?,
        onComplete: (Boolean, String) -> Unit,
    ) {
        // The non-null assertion on secureAuthVault throws NullPointerException when it is null,
        // before proceedWithIdentity runs, so onComplete is not reached through this call in that
        // case.
        PaymentGatewayHelper.proceedWithIdentity(
            activity,
            amountInr,
            packageType,
            description,
            name,
            phone,
            currentEmail,
            localSettings,
            secureAuthVault!!,
            onComplete,
        )
    }
