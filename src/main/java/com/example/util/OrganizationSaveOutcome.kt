package com.example.util

/**
 * What saving the company profile achieved.
 */
enum class OrganizationSaveOutcome {
    /** Saved on this phone and accepted by the master. */
    SAVED_AND_SYNCED,

    /** Saved on this phone, but the master did not acknowledge it. */
    SAVED_ON_THIS_PHONE_ONLY,

    /** Nothing was saved. */
    NOT_SAVED
}
