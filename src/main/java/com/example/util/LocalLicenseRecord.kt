/*
 * The licence facts stored on this phone, read back for LicenseSecurityManager.decideLicenseStanding.
 */
package com.example.util

data class LocalLicenseRecord(
    val status: String,
    val key: String,
    val tier: String,
    val expiry: Long,
    val boundDeviceId: String,
    val lastValidatedAt: Long,
)
