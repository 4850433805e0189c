/*
 * Applies the outcome of resolveCaller once lookupGeneration is confirmed current. A vetted name
 * is shown and announced; otherwise cleanFallbackDisplay may replace a placeholder name.
 */
package com.example

import com.example.util.CallerNameAnnouncer
import com.example.util.ContactLookupHelper

/** Main dispatcher block for resolved caller name. */
class ResolvedCallerApplier(
    private val lookupGeneration: Int,
    private val activity: CallActivity,
    private val isValidResolved: Boolean,
    private val phoneForLookup: String,
    private val vettedResolved: String,
    private val cleanFallbackDisplay: String,
    private val res: ContactLookupHelper.ResolvedCaller,
) {
    fun update() {
        if (lookupGeneration == activity.callGeneration.get()) {
            if (isValidResolved) {
                activity.setCallerName(phoneForLookup, vettedResolved)
                CallerNameAnnouncer.updateCallerName(vettedResolved, phoneForLookup)
            } else if (activity.currentName.isBlank() ||
                activity.currentName.equals("Unknown", true) ||
                activity.currentName.equals("Calling…", true)
            ) {
                // Falls back only when the current name is blank, "Unknown" or "Calling…", so any
                // other name already shown stays.
                activity.setCallerName(phoneForLookup, cleanFallbackDisplay)
            }
            // The spam flag is copied from res whether or not a name was applied.
            activity.currentIsSpam = res.isSpam
        }
    }
}
