/*
 * Collects the active caller's number, and when it changes to a different real number, starts a
 * new call identity and picks a display name. The vetted active caller name is tried first, then
 * the fast cache, then an honest fallback. A number matching the waiting call is skipped.
 */
package com.example

import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer

internal suspend fun observeActiveCallerPhone(activity: CallActivity) {
    CallManager.activeCallerPhone.collect { p ->
        // Ignore the number of a waiting call
        if (!CallManager.hasCallWaiting.value || 
            !PhoneNumberNormalizer.isSameNumber(p, CallManager.waitingCallerPhone.value)) {
            
            // Blank numbers and the literal "Unknown" never replace the current phone.
            if (p.isNotBlank() && p != "Unknown") {
                if (activity.currentPhone == "Unknown" || activity.currentPhone.isBlank() || !PhoneNumberNormalizer.isSameNumber(activity.currentPhone, p)) {
                    activity.currentPhone = p
                    activity.beginCallIdentity(p)
                    val n = vettedNameFor(CallManager.activeCallerName.value, p)
                    // Rechecks the flow's latest value, so the caller name is only used while the
                    // number has not moved on.
                    if (CallManager.activeCallerPhone.value.isNotBlank() && PhoneNumberNormalizer.isSameNumber(CallManager.activeCallerPhone.value, p)) {
                        if (n.isNotBlank() && !n.equals("Unknown", true) && !activity.isPreviousCallerName(n) && !activity.isGenericOrPhoneOnly(n, p)) {
                            // return@collect ends handling of this emission only, and collection
                            // continues with the next number.
                            activity.setCallerName(p, n); return@collect
                        }
                    }
                    val fast = vettedNameFor(FastCacheManager.getFastName(p), p)
                    if (fast.isNotBlank() && !activity.isGenericOrPhoneOnly(fast, p)) {
                        activity.setCallerName(p, fast)
                    } else {
                        activity.setCallerName(p, activity.honestFallbackName(p))
                    }
                }
            }
        }
    }
}
