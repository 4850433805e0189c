/*
 * The licence server's acceptance of a key, as LicenseSecurityManager hands it to the screen.
 */
package com.example.util

data class LicenseValidationResult(
    val isValid: Boolean,
    val licenseKey: String,
    val purchaseId: String,
    val holderName: String,
    val tier: String,
    val message: String,
)
