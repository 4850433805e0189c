package com.example

/**
 * Input slice used by billing lock gating.
 */
internal data class BillingLockInputs(
    val isDemoAccount: Boolean,
    val isDailySyncExpired: Boolean
)
