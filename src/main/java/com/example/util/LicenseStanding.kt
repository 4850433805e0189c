/*
 * Where the stored licence stands, as LicenseSecurityManager.decideLicenseStanding judges it.
 */
package com.example.util

enum class LicenseStanding {
    UNLICENSED,
    BOUND_ELSEWHERE,
    EXPIRED,
    REVOKED,
    /** Coherent on this phone but never confirmed by the licence server. */
    UNVERIFIED,
    /** Confirmed once; the server could not be reached since. */
    CACHED,
    VERIFIED;

    /** Only a licence the server has confirmed (now or at its last answer) unlocks Pro. */
    val grantsLicence: Boolean
        get() = this == VERIFIED || this == CACHED
}
