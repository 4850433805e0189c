/*
 * Keeps the shared CallManager state, the call notification, the ringer and the spoken caller name
 * in step with one Telecom call. A details change republishes the call's number. When that number
 * differs from the one this callback was built with, it also starts a follow-up on the service's
 * IO scope. A state change picks which notification to show, and it starts ringing and the
 * announcement only when no other call is active or held. When the call ends, it either clears
 * everything or promotes another remaining call.
 */
package com.example

import android.os.Build
import android.telecom.Call
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CallNotificationManager
import com.example.util.CallerNameAnnouncer
import com.example.util.FastCacheManager
import com.example.util.IncomingCallRinger
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * initialName is the last fallback wherever the shared caller name is blank or the vetted name
 * comes back null or blank.
 */
class CallStateCallback(
    private val call: Call,
    private val service: WhoCallerInCallService,
    private val subscriptionId: Int,
    private val simSlot: Int,
    private val cleanPhone: String,
    private val isIncomingWaiting: Boolean,
    private val isOutgoing: Boolean,
    private val initialName: String
) : Call.Callback() {
    /**
     * Uses the call passed in, or the bound call when that is null. The number the service
     * extracts gates both steps, so a blank or "Unknown" result does nothing.
     */
    override fun onDetailsChanged(changedCall: Call?, details: Call.Details?) {
        super.onDetailsChanged(changedCall, details)
        val c = changedCall ?: call
        val uriSpecific = service.extractPhoneFromCall(c, subscriptionId)
        val rawHandle = details?.handle ?: details?.gatewayInfo?.originalAddress
        // Prefers the handle's number, then the gateway's original address, then the extracted
        // number; this value only feeds the follow-up.
        val rawSpecific = rawHandle?.schemeSpecificPart?.takeIf { it.isNotBlank() } ?: uriSpecific
        
        if (uriSpecific.isNotBlank() && uriSpecific != "Unknown") {
            CallManager.publishIncomingCall(
                IncomingCallEntry(subscriptionId, uriSpecific, simSlot)
            )
        }

        // The follow-up runs only when the bound number was blank or "Unknown", or isSameNumber
        // says the two differ, e.g. a callback built with a blank number once details supply one.
        if (uriSpecific.isNotBlank() && uriSpecific != "Unknown" && (cleanPhone == "Unknown" || cleanPhone.isBlank() || !PhoneNumberNormalizer.isSameNumber(cleanPhone, uriSpecific))) {
            service.serviceScope.launch(Dispatchers.IO) {
                onDetailsChangedFollowUp(uriSpecific, service, rawSpecific.orEmpty(), c, isIncomingWaiting, simSlot, isOutgoing, subscriptionId)
            }
        }
    }

    override fun onStateChanged(changedCall: Call?, state: Int) {
        // Every state but ringing silences the ringer and announcer first, so answering, holding
        // or ending a call stops any sound before the per-state work.
        if (state != Call.STATE_RINGING) {
            CallerNameAnnouncer.stop()
            IncomingCallRinger.stop()
        }
        if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
            CallerNameAnnouncer.clearCallerName()
        }
        when (state) {
            Call.STATE_DIALING, Call.STATE_CONNECTING -> {
                // You may see this for outgoing calls
                val statusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                // Each branch resolves the name the same way: the shared caller name if not blank,
                // else initialName, then passed through vettedNameFor, with a null or blank result
                // falling back to initialName.
                CallNotificationManager.showOutgoingCallNotification(service.applicationContext, cleanPhone, service.vettedNameFor(statusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, simSlot)
            }
            Call.STATE_ACTIVE -> {
                // The front follows the call that turns active, e.g. the call placed through Add call.
                CallManager.activeCall = call
                CallManager.setHeld(false)
                CallManager.stopOutgoingRingbackTone()
                service.answeredCalls.add(call)
                // An answered waiting call is no longer waiting, so the waiting state is cleared
                // before the call is marked connected.
                if (CallManager.waitingCall == call) {
                    CallManager.clearCallWaiting()
                }
                CallManager.markCallConnected()
                val statusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                CallNotificationManager.showOngoingCallNotification(service.applicationContext, cleanPhone, service.vettedNameFor(statusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, isOutgoing, simSlot, CallManager.callStartTime.value, CallManager.isMuted.value, CallManager.isSpeaker.value, false)
            }
            Call.STATE_HOLDING -> {
                // The held flag tracks only the active call, so holding some other call leaves it
                // unchanged.
                if (CallManager.activeCall == call) {
                    CallManager.setHeld(true)
                    val statusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                    CallNotificationManager.showHoldCallNotification(service.applicationContext, cleanPhone, service.vettedNameFor(statusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, simSlot, CallManager.callStartTime.value)
                }
            }
            Call.STATE_RINGING -> {
                // On API 29 and above, an outgoing call that reports ringing with an outgoing
                // direction gets the outgoing notification and returns before any incoming ring
                // logic.
                if (isOutgoing && Build.VERSION.SDK_INT >= 29) {
                    val details = changedCall?.details
                    if (details?.callDirection == Call.Details.DIRECTION_OUTGOING) {
                        val statusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                        CallNotificationManager.showOutgoingCallNotification(service.applicationContext, cleanPhone, service.vettedNameFor(statusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, simSlot)
                        return
                    }
                }
                // Rings only for a call that is not waiting, when no other call is active or
                // holding. A second call arriving during an active one therefore does not ring
                // here.
                if (!isIncomingWaiting && CallManager.waitingCall != call) {
                    val activeC = CallManager.activeCall
                    if (activeC == null || activeC == call || !listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING).contains(activeC.state)) {
                        IncomingCallRinger.ensurePlaying(service.applicationContext)
                        val statusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                        CallNotificationManager.showIncomingCallNotification(service.applicationContext, cleanPhone, service.vettedNameFor(statusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, simSlot)
                        // Announcement stays on when the preference can't be read
                        val voiceOn = try {
                            UserPreferencesRepository(service.applicationContext).isVoiceCallerAnnouncementEnabledSync()
                        } catch (_: Exception) {
                            true
                        }
                        if (voiceOn) {
                            // The name is read again after the preference lookup, so a name that
                            // became known in the meantime is the one spoken.
                            val finalStatusName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                            CallerNameAnnouncer.announceIncomingCaller(service.applicationContext, service.vettedNameFor(finalStatusName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, cleanPhone)
                        }
                    }
                }
            }
            Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING -> {
                CallManager.stopOutgoingRingbackTone()
                val acCall = CallManager.activeCall
                // True when this call is not the waiting call and no other call is active or
                // holding.
                val isAlreadyTransitioned = CallManager.waitingCall != call && (acCall == null || acCall == call || !listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING).contains(acCall.state))
                
                // Another call is still active, so the call waiting state is cleared and the
                // method returns without touching the notification.
                if (!isAlreadyTransitioned && acCall != null && acCall.state == Call.STATE_ACTIVE) {
                    CallManager.clearCallWaiting(true)
                    return
                }

                if (CallManager.waitingCall == call) {
                    CallManager.clearCallWaiting()
                }

                val currentCalls = CallManager.callsList.value
                // Leaves out this call and any call that is itself ending, so a call ending at the
                // same moment is never promoted.
                val remainingCalls = currentCalls.filter { it != call && !listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING).contains(it.state) }

                if (remainingCalls.isEmpty()) {
                    val startTime = CallManager.callStartTime.value
                    // Elapsed time since the start when a start time is set; otherwise the last
                    // completed duration is scaled from seconds, e.g. 42 becomes 42000 ms.
                    val durationMs = if (startTime > 0L) System.currentTimeMillis() - startTime else (CallManager.lastCompletedCallDuration.value * 1000L)
                    val sName = CallManager.activeCallerName.value.takeIf { it.isNotBlank() } ?: initialName
                    CallNotificationManager.showCallDisconnectedNotification(service.applicationContext, cleanPhone, service.vettedNameFor(sName, cleanPhone).let { if (it.isNullOrBlank()) initialName else it }, durationMs)
                    CallManager.clearActiveCaller()
                    CallNotificationManager.cancelCallNotification(service.applicationContext)
                } else {
                    // A call that is already active only replaces the active call reference; the
                    // notification is left as it is.
                    val nextActive = remainingCalls.find { it.state == Call.STATE_ACTIVE }
                    if (nextActive != null) {
                        CallManager.activeCall = nextActive
                    } else {
                        CallManager.ensureActiveCallUnmutedAndConnected()
                        // Otherwise a held call is preferred, then a ringing one, then any
                        // remaining call.
                        val nextToShow = remainingCalls.find { it.state == Call.STATE_HOLDING } ?: remainingCalls.find { it.state == Call.STATE_RINGING } ?: remainingCalls.firstOrNull()
                        if (nextToShow != null) {
                            if (nextToShow.state == Call.STATE_HOLDING) {
                                // The held call is resumed; a failure is logged and the call is
                                // still promoted.
                                try { nextToShow.unhold() } catch (e: Exception) {
                                    SafeLog.w("WhoCallerInCallService", "Something in this part did not work", e)
                                }
                            } else if (nextToShow.state == Call.STATE_RINGING) {
                                SafeLog.d("WhoCallerInCallService", "Next call is ringing; keeping in ringing state for user confirmation")
                                val rp = (nextToShow.details?.handle?.schemeSpecificPart ?: nextToShow.details?.gatewayInfo?.originalAddress?.schemeSpecificPart ?: "").replace("[^\\d+]".toRegex(), "")
                                IncomingCallRinger.ensurePlaying(service.applicationContext)
                                CallNotificationManager.showIncomingCallNotification(service.applicationContext, rp, service.vettedNameFor(FastCacheManager.getFastName(rp), rp).ifBlank { PhoneNumberNormalizer.formatDisplay(rp) }, CallManager.activeSimSlot.value)
                                return
                            }
                            CallManager.activeCall = nextToShow
                            val p = nextToShow.details?.handle?.schemeSpecificPart ?: nextToShow.details?.gatewayInfo?.originalAddress?.schemeSpecificPart ?: ""
                            // Keeps only digits and plus signs, e.g. "+1 (555) 0100" becomes
                            // "+15550100"; a blank result skips the caller update and
                            // notification.
                            val cleanNextPhone = p.replace("[^\\d+]".toRegex(), "")
                            if (cleanNextPhone.isNotBlank()) {
                                val cached = FastCacheManager.getFastName(cleanNextPhone)
                                // The shared name is reused only for the same number, and only
                                // when it is not a placeholder such as "Unknown" or "Calling…".
                                val statusName = if (PhoneNumberNormalizer.isSameNumber(cleanNextPhone, CallManager.activeCallerPhone.value)) {
                                    CallManager.activeCallerName.value.takeIf { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) && !it.equals("Calling…", ignoreCase = true) }
                                } else null
                                
                                // Vets the shared name or the cached one; a null result shows the
                                // formatted number instead.
                                val fallback = service.vettedNameFor(statusName ?: cached, cleanNextPhone)
                                    ?: PhoneNumberNormalizer.formatDisplay(cleanNextPhone)

                                // Keeps the existing call start time when it is positive,
                                // otherwise starts timing now.
                                CallManager.updateActiveCaller(cleanNextPhone, fallback, CallManager.isOutgoing.value, CallManager.activeSimSlot.value, CallManager.callStartTime.value.takeIf{it>0} ?: System.currentTimeMillis(), service.subscriptionIdOf(nextToShow))
                                CallNotificationManager.showOngoingCallNotification(service.applicationContext, cleanNextPhone, fallback, CallManager.isOutgoing.value, CallManager.activeSimSlot.value, CallManager.callStartTime.value, CallManager.isMuted.value, CallManager.isSpeaker.value, false)
                            }
                        }
                    }
                }
            }
        }
    }
}
