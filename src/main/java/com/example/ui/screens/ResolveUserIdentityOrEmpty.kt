/*
 * Turns any Exception from the identity lookup into a value, so callers need no try block.
 */
package com.example.ui.screens

import android.content.Context
import com.example.util.ComputeBillingManager

/**
 * Resolves the user identity, falling back to a pair of empty strings on any failure.
 */
internal fun resolveUserIdentityOrEmpty(context: Context): Pair<String, String> =
    try {
        ComputeBillingManager.getResolvedUserIdentity(context)
    } catch (e: Exception) {
        // Error details are dropped.
        Pair("", "")
    }
