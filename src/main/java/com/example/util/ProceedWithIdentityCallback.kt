/*
 * Wraps a three-string callback around PaymentGatewayHelper.proceedWithIdentityLambda0, holding
 * the payment context up front so the caller only supplies the three strings later.
 */
package com.example.util

import android.app.Activity
import android.content.SharedPreferences

class ProceedWithIdentityCallback(
    private val prefs: SharedPreferences,
    private val legacyPrefs: SharedPreferences,
    private val activity: Activity,
    private val amountInr: Double,
    private val description: String,
    private val note: String,
    private val onComplete: (Boolean, String) -> Unit,
) : Function3<String, String, String, Unit> {
    /**
     * The three strings are passed last, after all captured fields, in the order received.
     */
    override fun invoke(p1: String, p2: String, p3: String) =
        PaymentGatewayHelper.proceedWithIdentityLambda0(
            prefs,
            legacyPrefs,
            activity,
            amountInr,
            description,
            note,
            onComplete,
            p1,
            p2,
            p3
        )
}
