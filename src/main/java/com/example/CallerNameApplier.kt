/*
 * Applies an already chosen caller name to the activity and CallerNameAnnouncer, but only while
 * lookupGeneration still equals callGeneration, so a superseded lookup changes nothing.
 */
package com.example

import com.example.util.CallerNameAnnouncer

/** Main dispatcher block for cached name. */
class CallerNameApplier(
    private val lookupGeneration: Int,
    private val activity: CallActivity,
    private val phoneForLookup: String,
    private val fastName: String,
) {
    fun update() {
        if (lookupGeneration == activity.callGeneration.get()) {
            activity.setCallerName(phoneForLookup, fastName)
            CallerNameAnnouncer.updateCallerName(fastName, phoneForLookup)
        }
    }
}
