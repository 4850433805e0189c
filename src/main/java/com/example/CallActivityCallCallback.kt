/*
 * Keeps a CallActivity, the shared CallManager state and the call notifications in step with the
 * Telecom events of a call. onStateChanged turns each call state into screen, ringtone, proximity
 * and notification updates. On a disconnect it first checks whether a waiting, held, ringing or
 * still-live call survives, and if so it hands the screen over to that call instead of ending it.
 * onDetailsChanged pulls a digits-only number from the call details, but only for the primary
 * call. For a new number it starts an identity version and resolves the caller name on the IO
 * dispatcher, dropping the result if the identity has changed in the meantime.
 */
package com.example

import android.net.Uri
import android.telecom.Call
import com.example.data.dao.CallerDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactKeyRules
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CallNotificationManager
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The suppression covers deprecated framework calls used below, such as the untyped
 * Bundle.getParcelable in onDetailsChanged.
 */
@Suppress("DEPRECATION")
class CallActivityCallCallback(private val owner: CallActivity) : Call.Callback() {
    override fun onStateChanged(call: Call?, state: Int) {
        super.onStateChanged(call, state)
        when (state) {
            Call.STATE_HOLDING -> {
                // Only the tracked active call sets the shared held flag; the hold notification is
                // shown in either case, always for the owner's current phone and the existing
                // start time.
                if (call == CallManager.activeCall) {
                    CallManager.setHeld(true)
                }
                CallNotificationManager.showHoldCallNotification(owner.applicationContext, owner.currentPhone, owner.nameForPhone(owner.currentPhone), owner.currentSimSlot, CallManager.callStartTime.value)
            }
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_RINGING, Call.STATE_SELECT_PHONE_ACCOUNT -> {
                // The ringtone starts only for an incoming call that is ringing; outgoing dialing
                // and connecting states also get the ringing screen but stay silent here, and the
                // proximity sensor is released so the screen stays usable before connect.
                if (owner.callType == "INCOMING" && state == Call.STATE_RINGING) {
                    owner.startRingtone()
                }
                owner.screenState = CallScreenState.RINGING
                owner.releaseProximitySensor()
                // A call waiting for its account asks which SIM to use.
                owner.simChoiceCall = if (state == Call.STATE_SELECT_PHONE_ACCOUNT) call else null
            }
            Call.STATE_ACTIVE -> {
                CallManager.setHeld(false)
                CallManager.stopOutgoingRingbackTone()
                owner.stopRingtone()
                owner.screenState = CallScreenState.ACTIVE
                owner.updateProximitySensor()
                
                // If callStartTime is 0 the current time is used; a positive start time is kept,
                // so a second ACTIVE event does not restart the timer shown in the notification.
                val st = CallManager.callStartTime.value.takeIf { it > 0 } ?: System.currentTimeMillis()
                val name = owner.nameForPhone(owner.currentPhone)
                CallManager.updateActiveCaller(owner.currentPhone, name, owner.callType == "OUTGOING", owner.currentSimSlot, st)
                CallNotificationManager.showOngoingCallNotification(
                    owner.applicationContext,
                    owner.currentPhone,
                    name,
                    owner.callType == "OUTGOING",
                    owner.currentSimSlot,
                    st,
                    CallManager.isMuted.value,
                    CallManager.isSpeaker.value
                )
            }
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> {
                // Survivors are the other entries of callsList that are not already disconnecting;
                // for example, with two calls in the list and this one dropping, one survivor is
                // left and the call counts as secondary.
                val remainingCalls = CallManager.callsList.value.filter {
                    it != call && it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)
                }
                // Also true when the list has no survivors but CallManager.activeCall is some
                // other call that is still live.
                val isSecondaryOrStaleCall = remainingCalls.isNotEmpty() || (
                    CallManager.activeCall != null &&
                        CallManager.activeCall != call &&
                        CallManager.activeCall?.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)
                    )

                // Every path in this branch returns, except one: a ringing survivor for which no
                // number can be found falls through to the end-of-call handling below.
                if (call == CallManager.waitingCall || isSecondaryOrStaleCall) {
                    // A secondary or stale call disconnected; keep the remaining call going
                    // instead of ending the call screen.
                    SafeLog.d("CallActivity", "Secondary/disconnected call cleared. Preserving active call state.")
                    owner.stopCallWaitingTone()
                    
                    // The first choice is a survivor that is already ACTIVE, else a still-active
                    // activeCall other than this one; it is kept with waiting cleared, the
                    // microphone unmuted and the screen ACTIVE, and the caller identity is left
                    // untouched.
                    val nextCall =
                        remainingCalls.find { it.state == Call.STATE_ACTIVE } ?: run {
                            val active = CallManager.activeCall
                            if (active != null && active.state == Call.STATE_ACTIVE && CallManager.activeCall != call) {
                                CallManager.activeCall
                            } else {
                                null
                            }
                        }

                    if (nextCall != null) {
                        CallManager.activeCall = nextCall
                        CallManager.clearCallWaiting(true)
                        try {
                            owner.audioManager?.isMicrophoneMute = false
                        } catch (e: Exception) { SafeLog.w("CallActivity", "Something in this part did not work", e) }
                        owner.screenState = CallScreenState.ACTIVE
                        return
                    }

                    // The waiting caller's number, name and SIM slot are read before
                    // clearCallWaiting so they can still describe the call that takes over.
                    val waitingPhone = CallManager.waitingCallerPhone.value
                    val waitingName = CallManager.waitingCallerName.value
                    val waitingSimSlot = CallManager.waitingSimSlot.value
                    CallManager.clearCallWaiting()

                    // Priority order: a held survivor, then a ringing one, then any survivor, then
                    // CallManager.activeCall.
                    val takeoverCall = remainingCalls.find { it.state == Call.STATE_HOLDING }
                        ?: remainingCalls.find { it.state == Call.STATE_RINGING }
                        ?: remainingCalls.firstOrNull()
                        ?: CallManager.activeCall

                    if (takeoverCall != null) {
                        CallManager.activeCall = takeoverCall

                        // If this call was held, we should unhold it to move the call to active
                        if (takeoverCall.state == Call.STATE_HOLDING) {
                            // A failed Call.unhold is only logged, so CallManager is still moved
                            // out of the held state.
                            try {
                                takeoverCall.unhold()
                            } catch (e: Exception) { SafeLog.w("CallActivity", "Something in this part did not work", e) }
                            CallManager.unholdCall()
                        } else if (takeoverCall.state == Call.STATE_RINGING) {
                            SafeLog.d("CallActivity", "nextCall is ringing; keeping in ringing state for user confirmation")
                        }

                        // The number comes from the handle, else the gateway's original address,
                        // else the captured waiting phone, each stripped with
                        // CALL_DIGIT_STRIP_REGEX.
                        val incomingNumberFromTelecom = takeoverCall.details?.handle?.schemeSpecificPart
                            ?: takeoverCall.details?.gatewayInfo?.originalAddress?.schemeSpecificPart
                            ?: ""
                        var phone = incomingNumberFromTelecom.replace(CALL_DIGIT_STRIP_REGEX, "")
                        if (phone.isBlank()) phone = waitingPhone.replace(CALL_DIGIT_STRIP_REGEX, "")

                        if (phone.isNotBlank()) {
                            // Resolve the name from the fast cache first, then from the phonebook
                            val fastCached = FastCacheManager.getFastName(phone)
                            val asyncCached = fastCached ?: FastCacheManager.queryPhonebookSync(owner.applicationContext, phone)
                            var resolvedName =
                                vettedNameFor(asyncCached, phone)
                            // The waiting caller's name is used only when PhoneNumberNormalizer
                            // says its number matches, so a different waiting caller's name never
                            // labels this call; the last resort is the formatted number.
                            val waitingCallerMatchesPhone = PhoneNumberNormalizer.isSameNumber(waitingPhone, phone)
                            if (resolvedName.isBlank()) {
                                resolvedName = if (waitingCallerMatchesPhone) {
                                    vettedNameFor(waitingName, phone)
                                } else {
                                    ""
                                }
                            }
                            val name = if (resolvedName.isNotBlank()) resolvedName else PhoneNumberNormalizer.formatDisplay(phone)
                            
                            owner.currentPhone = phone
                            owner.beginCallIdentity(phone)
                            owner.setCallerName(phone, name)
                            
                            // Only slots 1 and 2 are accepted; a waiting slot of 0 or -1 falls
                            // back to CallManager.activeSimSlot.
                            val safeSimSlot = if (waitingSimSlot in 1..2) waitingSimSlot else CallManager.activeSimSlot.value
                            // A ringing call gets start time 0, so no duration runs until it is
                            // answered; otherwise timing starts now.
                            CallManager.updateActiveCaller(phone, name, false, safeSimSlot, if (takeoverCall.state == Call.STATE_RINGING) 0L else System.currentTimeMillis())
                            
                            // A ringing survivor puts the activity back into incoming mode, with
                            // ringtone and incoming notification, and returns before the unmute
                            // below.
                            if (takeoverCall.state == Call.STATE_RINGING) {
                                owner.callType = "INCOMING"
                                owner.screenState = CallScreenState.RINGING
                                owner.startRingtone()
                                
                                CallNotificationManager.showIncomingCallNotification(
                                    owner.applicationContext,
                                    phone,
                                    name,
                                    safeSimSlot
                                )
                                return
                            } else {
                                CallNotificationManager.showOngoingCallNotification(
                                    owner.applicationContext,
                                    phone,
                                    name,
                                    false,
                                    safeSimSlot,
                                    CallManager.callStartTime.value
                                )
                            }
                        }
                    }

                    // Reached with a non-ringing survivor or with none at all; either way the
                    // screen stays ACTIVE, with the call connection and microphone unmuted.
                    if (takeoverCall == null || takeoverCall.state != Call.STATE_RINGING) {
                        CallManager.ensureActiveCallUnmutedAndConnected()
                        try {
                            owner.audioManager?.isMicrophoneMute = false
                        } catch (e: Exception) { SafeLog.w("CallActivity", "Something in this part did not work", e) }
                        owner.screenState = CallScreenState.ACTIVE
                        return
                    }
                }

                // Only a call that truly ends gets here; the reason is taken from its disconnect
                // cause or the default, and then the screen, sensor and identity are torn down.
                owner.stopRingtone()
                owner.noteCallEnded(owner.reasonFromDisconnectCause(call) ?: owner.defaultReasonForEndedCall())
                owner.screenState = CallScreenState.DISCONNECTED
                owner.releaseProximitySensor()
                owner.endCallIdentity()
                
                // Example: start 1_000_000 ms and now 1_090_000 ms give 90_000 ms; with no start
                // time, a lastCompletedCallDuration of 45 seconds gives 45_000 ms.
                val finalDuration = if (CallManager.callStartTime.value > 0) System.currentTimeMillis() - CallManager.callStartTime.value else CallManager.lastCompletedCallDuration.value * 1000L
                CallNotificationManager.showCallDisconnectedNotification(
                    owner.applicationContext,
                    owner.currentPhone,
                    owner.nameForPhone(owner.currentPhone),
                    finalDuration
                )
            }
        }
    }

    /**
     * Details updates can repeat many times per call; only a changed number on the primary call
     * triggers a lookup.
     */
    override fun onDetailsChanged(call: Call?, details: Call.Details?) {
        super.onDetailsChanged(call, details)
        
        // Phone number from the handle, the gateway, the display name or the extras
        val uriNumber = details?.handle ?: details?.gatewayInfo?.originalAddress
        var phone = uriNumber?.schemeSpecificPart ?: ""
        // Fallbacks in order: a caller display name made of digits and phone punctuation, then
        // the incoming-call-address extra read as a Uri or as a string.
        if (phone.isBlank()) {
            val displayName = details?.callerDisplayName ?: ""
            if (displayName.any { it.isDigit() } && displayName.all { it.isDigit() || it in "+-(). " }) {
                phone = displayName
            } else {
                val bundle = details?.extras
                val extras = if (bundle != null) {
                    (
                        bundle.getParcelable<Uri>("android.telecom.extra.INCOMING_CALL_ADDRESS")
                            ?: bundle.getParcelable<Uri>("android.telecom.extra.INCOMING_CALL_ADDRESS")
                        )?.schemeSpecificPart
                        ?: bundle.getString("android.telecom.extra.INCOMING_CALL_ADDRESS")
                        ?: bundle.getString("android.telecom.extra.INCOMING_CALL_ADDRESS")
                } else {
                    null
                }
                if (!extras.isNullOrBlank()) phone = extras
            }
        }
        
        // Stripping happens after the source is chosen, so numbers taken from a display name or
        // the extras are cleaned too.
        phone = phone.replace(CALL_DIGIT_STRIP_REGEX, "")
        
        // Details of the waiting call, or of any call while a different call is active or held,
        // are ignored so they never replace the number shown for the call in progress.
        if (call == CallManager.waitingCall) return
        val activeCall = CallManager.activeCall
        if (activeCall != null && activeCall != call && (
                activeCall.state == Call.STATE_ACTIVE ||
                    activeCall.state == Call.STATE_HOLDING
                )
        ) {
            return
        }
        
        // A lookup starts only when the current phone is the "Unknown" placeholder, is blank, or
        // is a different number by PhoneNumberNormalizer; repeated updates with the same number do
        // nothing.
        if (phone.isNotBlank() && (
                owner.currentPhone == "Unknown" ||
                owner.currentPhone.isBlank() ||
                !PhoneNumberNormalizer.isSameNumber(owner.currentPhone, phone)
            )
        ) {
            owner.currentPhone = phone
            // The returned version pins this lookup; isCurrentCallIdentity then discards the
            // result if another number or call has begun meanwhile.
            val incomingCallIdentityVersion = owner.beginCallIdentity(phone)
            owner.activityScope.launch(Dispatchers.IO) {
                try {
                    val pref = UserPreferencesRepository(owner.applicationContext)
                    val wdao = WhoCallerDatabase.getDatabase(owner.applicationContext, owner.activityScope).callerDao()
                    val repo = CallerRepository(wdao, pref)
                    val contactInfo = repo.resolveCallerContact(phone)
                    if (!owner.isCurrentCallIdentity(phone, incomingCallIdentityVersion)) return@launch
                    // A found contact is applied on the UI thread without being overwritten by a
                    // fallback; with no contact, a fallback name is set only if none is present;
                    // exceptions are logged and the shown name stays.
                    contactInfo?.let {
                        owner.runOnUiThread {
                            owner.applyResolvedCallerNameWithoutOverwrittenByFallback(phone, it.name, "detailsChanged")
                        }
                    } ?: owner.runOnUiThread {
                        owner.setFallbackCallerNameIfMissing(phone)
                    }
                } catch (e: Exception) {
                    SafeLog.w("CallActivity", "Something in this part did not work", e)
                }
            }
        }
    }
}

/**
 * Finds the stored caller behind a number whose details just arrived: the caller row that answers
 * for the number, with a name the call screen may show, or null.
 */
private class CallerRepository(
    private val callerDao: CallerDao,
    private val preferences: UserPreferencesRepository,
) {
    suspend fun resolveCallerContact(phone: String): CallerNameRules.RowBelief? {
        val key = ContactKeyRules.canonicalKey(phone).ifBlank { phone }
        val row = callerDao.getCallerByPhone(key) ?: callerDao.getCallerByPhone(phone)
        return CallerNameRules.believedRow(row, phone).takeIf { it.name.isNotBlank() }
    }
}
