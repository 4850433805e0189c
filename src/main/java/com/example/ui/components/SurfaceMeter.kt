/*
 * Keeps close from stopping a meter that another owner started. open skips tags that are already
 * running. close acts only on tags this instance opened or claimed, removing each one once so that
 * repeated closes do nothing.
 */
package com.example.ui.components

import android.content.Context
import com.example.util.FeatureUsageTracker

/**
 * Opens and closes FeatureUsageTracker local meters, remembering which feature tags
 * this instance opened or claimed so that [close] only stops those.
 */
internal class SurfaceMeter {
    private val openedHere = mutableSetOf<String>()

    /** Open a local meter, unless [featureTag] is already running. */
    fun open(context: Context, featureTag: String, remarks: String = ""): Boolean {
        // Returns false without recording the tag, so a later close leaves that meter running.
        if (FeatureUsageTracker.isFeatureRunning(featureTag)) return false
        FeatureUsageTracker.startLocalMeter(context, featureTag, remarks)
        openedHere.add(featureTag)
        return true
    }

    /** Claim an already-open meter so that a later [close] stops it. */
    fun claim(featureTag: String) {
        openedHere.add(featureTag)
    }

    /** Close a local meter only if this instance opened (or claimed) it. */
    fun close(context: Context, featureTag: String) {
        if (!openedHere.remove(featureTag)) return
        FeatureUsageTracker.stopLocalMeter(context, featureTag)
    }
}
