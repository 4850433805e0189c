/*
 * Picks the banner above the call log from two flags, so any rows suppress it, even while loading
 * is still true.
 */
package com.example.ui.screens

/**
 * What the empty log explains itself with.
 */
internal object CallLogBannerRules {

    fun bannerFor(
        hasRows: Boolean,
        isLoading: Boolean,
    ): CallLogBanner = when {
        // Rows are rows. Nothing else gets a vote.
        hasRows -> CallLogBanner.NONE
        // Only reached when there are no rows, so loading alone shows the note.
        isLoading -> CallLogBanner.BRINGING_IN
        // No rows and nothing loading: no banner.
        else -> CallLogBanner.NONE
    }
}
