/*
 * Recomputes the display name after a call's details change and pushes it to the caller slot the
 * call holds. The name comes from the fast cache if it passes the service's vetting. Failing that,
 * it comes from a vetted contact lookup, and last from the formatted number. It then refreshes the
 * incoming or ongoing notification to match the call state.
 */
package com.example

import android.telecom.Call
import com.example.util.CallNotificationManager
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer

internal class DetailsChangedCallerUpdate(
    private val updatedClean: String,
    private val service: WhoCallerInCallService,
    private val updatedRaw: String,
    private val targetCall: Call,
    private val isIncomingWaiting: Boolean,
    private val simSlot: Int,
    private val isOutgoing: Boolean,
    private val subscriptionId: Int,
) {
    suspend fun updateDetails() {
        val cachedName = FastCacheManager.getFastName(updatedClean)
        var updatedName = service.vettedNameFor(cachedName, updatedClean)
        if (updatedName.isBlank()) {
            // The contact lookup prefers the raw number and uses the cleaned one only when the raw
            // form is blank.
            val lookupRaw = updatedRaw.ifBlank { updatedClean }
            val resolved = ContactLookupHelper.resolveCaller(service.applicationContext, lookupRaw)
            val safeResolved = service.vettedNameFor(resolved.name, updatedClean)
            // Only a vetted, non-blank contact name is cached; the formatted-number fallback is
            // never stored, so a later cache read cannot take it for a real name.
            if (!safeResolved.isNullOrBlank()) {
                FastCacheManager.putFastName(updatedClean, safeResolved)
            }
            updatedName =
                safeResolved.ifBlank {
                    PhoneNumberNormalizer.formatDisplay(updatedClean)
                }
        }

        // Waiting slot first, then active; an empty active slot is claimed by any call not flagged
        // as waiting.
        if (CallManager.waitingCall == targetCall || isIncomingWaiting) {
            CallManager.setCallWaiting(targetCall, updatedClean, updatedName, simSlot, false)
        } else if (CallManager.activeCall == targetCall || (CallManager.activeCall == null && !isIncomingWaiting)) {
            CallManager.updateActiveCaller(
                updatedClean,
                updatedName,
                isOutgoing,
                simSlot,
                CallManager.callStartTime.value,
                subscriptionId,
            )
            // Outgoing calls never get the incoming notification, and a call neither ringing nor
            // active leaves notifications unchanged.
            if (targetCall.state == Call.STATE_RINGING && !isOutgoing) {
                CallNotificationManager.showIncomingCallNotification(
                    service.applicationContext,
                    updatedClean,
                    updatedName,
                    simSlot,
                )
            } else if (targetCall.state == Call.STATE_ACTIVE) {
                CallNotificationManager.showOngoingCallNotification(
                    service.applicationContext,
                    updatedClean,
                    updatedName,
                    isOutgoing,
                    simSlot,
                    CallManager.callStartTime.value,
                    CallManager.isMuted.value,
                    CallManager.isSpeaker.value,
                    isHeld = false,
                )
            }
        }
    }
}
