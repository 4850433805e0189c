/*
 * Forwards a rate request with a fixed rating of 5.
 */
package com.example.ui.screens

internal fun RateClick(
    onRateClick: (String, String, Float) -> Unit,
    normPhone: String,
    displayName: String,
) {
    onRateClick(normPhone, displayName, 5f)
}
