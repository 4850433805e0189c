/*
 * Chooses between two injected suspend suppliers and calls the remembered-position supplier only
 * when the fresh one yields nothing usable.
 */
package com.example.util

import android.location.Location

/**
 * Location preference: fresh live fix first, remembered position as backup.
 *
 * A fresh fix that is usable wins; otherwise the remembered position is
 * returned, which may be null.
 */
class FreshOrRememberedPosition(
    private val askForFreshPosition: suspend () -> Location?,
    private val askForRememberedPosition: suspend () -> Location?
) {
    suspend operator fun invoke(): Location? {
        val freshFix = askForFreshPosition()
        // A non-null fix that fails isUsablePosition is discarded just like null, so the two
        // suppliers run one after the other.
        if (freshFix != null && WeatherService.isUsablePosition(freshFix)) return freshFix

        return askForRememberedPosition()
    }
}
