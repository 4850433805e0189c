/*
 * Pushes a resolved caller name to the call screen and to CallManager on the main thread.
 */
package com.example

// ── Apply caller name (main thread) ──
// Skipped when a newer lookup has started since this one was launched.
internal fun CallActivity.applyCallerName(lookupGeneration: Int, clean: String, res: String) {
    if (lookupGeneration == callGeneration.get()) {
        setCallerName(clean, res)
        // The active-caller record also gets call direction, SIM slot and the existing call start
        // time.
        CallManager.updateActiveCaller(clean, res,
            callType == "OUTGOING",
            currentSimSlot, CallManager.callStartTime.value)
    }
}
