/*
 * Bundles a launch outcome with a GPayPayScreenState value returned alongside it.
 */
package com.example.util

data class GPayLaunchResult(
    val outcome: GPayLaunchOutcome,
    val payScreenState: GPayPayScreenState
)
