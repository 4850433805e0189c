/*
 * Holds timing limits for call matching and cloud name lookups, and the InCallService that the
 * phone binds while this app is the default dialer. The service feeds every Telecom call into
 * CallManager, hangs a CallStateCallback on it, decides early whether a user-blocked caller must be
 * rejected, resolves the caller's name from the local database (and the shared directory for
 * unknown numbers) and opens CallActivity. When a call is removed it writes the call-history row
 * and, for an unanswered incoming call, the missed-call notification.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.ContactKeyRules
import com.example.util.CallNotificationManager
import com.example.util.CallerNameRules
import com.example.util.CountryCodeHelper
import com.example.util.FastCacheManager
import com.example.util.IncomingCallRinger
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val CALL_LOOK_AROUND_MS = 5 * 60 * 1000L // 5 minutes
internal const val CLOUD_NAME_LOOKUP_TIMEOUT_MS = 2500L

private const val TAG = "WhoCallerInCallService"

/** The Telecom call states in which a call still counts as live. */
private val ENDED_STATES = listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)

class WhoCallerInCallService : InCallService() {
    /** Shared by the per-call callbacks, the removal work and the name lookups; cancelled in onDestroy. */
    val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Calls that reached STATE_ACTIVE; read and removed in onCallRemoved to tell answered from missed. */
    val answeredCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap())

    /** When each call was added, so the call-history row carries the real start time. */
    val callBeganAt: MutableMap<Call, Long> = ConcurrentHashMap()

    private val outgoingCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap())
    private val blockedCalls: MutableSet<Call> = Collections.newSetFromMap(ConcurrentHashMap())
    private val stateCallbacks: MutableMap<Call, CallStateCallback> = ConcurrentHashMap()

    override fun onCreate() {
        super.onCreate()
        CallManager.registerInCallService(this)
    }

    override fun onDestroy() {
        CallManager.unregisterInCallService()
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        CallManager.updateAudioState(audioState)
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        val ctx = applicationContext
        callBeganAt[call] = System.currentTimeMillis()

        val subscriptionId = subscriptionIdOf(call)
        val simSlot = try { SimManagerHelper.resolveSimSlotForCall(ctx, call) } catch (e: Exception) { 1 }
        val isOutgoing = isOutgoingCall(call)
        // An outgoing call this app placed itself was already prepared and shown by placeOutgoingCall.
        val placedHere = isOutgoing && CallManager.isDialingSecondCall
        if (isOutgoing) {
            outgoingCalls.add(call)
            CallManager.isDialingSecondCall = false
        }
        // Another live call that is talking or held makes an incoming call a waiting one.
        val isIncomingWaiting = !isOutgoing && CallManager.callsList.value.any {
            it != call && it.state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING, Call.STATE_DIALING, Call.STATE_CONNECTING)
        }
        if (!isOutgoing) CallManager.noteIncomingCallStarted(subscriptionId)
        CallManager.addCall(call)

        val rawPhone = extractPhoneFromCall(call, subscriptionId)
        val cleanPhone = rawPhone.replace(CALL_DIGIT_STRIP_REGEX, "")
            .ifBlank { IncomingCallIdentity.UNKNOWN_NUMBER }
        val knownNumber = IncomingCallIdentity.isUsableNumber(cleanPhone)
        val initialName = vettedNameFor(FastCacheManager.getFastName(cleanPhone), cleanPhone).ifBlank {
            if (knownNumber) PhoneNumberNormalizer.formatDisplay(cleanPhone) else "Unknown Caller"
        }

        if (isIncomingWaiting) {
            CallManager.setCallWaiting(call, cleanPhone, initialName, simSlot)
        } else {
            if (!placedHere) CallManager.prepareNewCallSession(isOutgoing, cleanPhone)
            CallManager.updateActiveCaller(cleanPhone, initialName, isOutgoing, simSlot, 0L, subscriptionId)
        }

        val callback = CallStateCallback(call, this, subscriptionId, simSlot, cleanPhone, isIncomingWaiting, isOutgoing, initialName)
        stateCallbacks[call] = callback
        call.registerCallback(callback)
        // Telecom reports only later changes, so the state the call arrives in is played once here.
        callback.onStateChanged(call, call.state)

        serviceScope.launch {
            // The local record answers both "is this caller blocked" and "what is their name".
            val record = CompletableDeferred<CallerNameRules.RowBelief?>()
            val answer = CompletableDeferred<Boolean>()
            launch(Dispatchers.IO) {
                val belief = if (knownNumber) readLocalRecord(cleanPhone) else null
                record.complete(belief)
                answer.complete(!isOutgoing && belief?.isBlocked == true)
            }
            when (awaitAnswerDecision(answer)) {
                true -> {
                    SafeLog.w(TAG, "PRE-BLOCK: Rejecting incoming call from ${SafeLog.redact(cleanPhone)} (User Blocked)")
                    rejectBlockedCall(call, cleanPhone, initialName, "User Blocked")
                    return@launch
                }
                null -> launch {
                    LateBlockedCallRejection(answer, call, cleanPhone, this@WhoCallerInCallService, initialName).rejectIfBlocked()
                }
                false -> Unit
            }

            val belief = if (record.isCompleted) record.getCompleted() else null
            val localName = vettedNameFor(belief?.name, cleanPhone).ifBlank {
                if (knownNumber) {
                    withTimeoutOrNull(CLOUD_NAME_LOOKUP_TIMEOUT_MS) {
                        vettedNameFor(readContactName(cleanPhone), cleanPhone)
                    }.orEmpty()
                } else ""
            }
            val shownName = localName.ifBlank { initialName }
            if (localName.isNotBlank() && localName != initialName) {
                FastCacheManager.putFastName(cleanPhone, localName)
                if (CallManager.waitingCall == call || isIncomingWaiting) {
                    CallManager.setCallWaiting(call, cleanPhone, localName, simSlot, belief?.isSpam == true)
                } else if (CallManager.activeCall == call) {
                    CallManager.updateActiveCaller(cleanPhone, localName, isOutgoing, simSlot, CallManager.callStartTime.value, subscriptionId)
                    // The ringing notice went up with the first name; it now shows the stored one.
                    if (call.state == Call.STATE_RINGING) {
                        CallNotificationManager.showIncomingCallNotification(applicationContext, cleanPhone, localName, simSlot)
                    }
                }
            }
            // Only a number nobody here knows goes to the shared directory.
            if (knownNumber && localName.isBlank()) {
                launch(Dispatchers.IO) {
                    CloudCallerNameLookup(cleanPhone, rawPhone, call, isIncomingWaiting, simSlot, isOutgoing, subscriptionId, this@WhoCallerInCallService).resolveAndShow()
                }
            }
            if (call.state !in ENDED_STATES) {
                withContext(Dispatchers.Main) {
                    openCallScreen(cleanPhone, shownName, belief?.isSpam == true, isOutgoing, isIncomingWaiting, simSlot)
                }
            }
        }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        stateCallbacks.remove(call)?.let { callback ->
            try { call.unregisterCallback(callback) } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
        }
        val wasAnswered = answeredCalls.remove(call)
        val isOutgoing = outgoingCalls.remove(call)
        val wasBlocked = blockedCalls.remove(call)
        val subscriptionId = subscriptionIdOf(call)
        CallManager.removeCall(call)
        CallManager.clearIncomingCall(subscriptionId)
        if (wasBlocked) {
            // A rejected blocked caller is already logged as BLOCKED; it is no missed call.
            callBeganAt.remove(call)
            return
        }
        val hasActiveOngoingCall = CallManager.callsList.value.any { it.state !in ENDED_STATES }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        serviceScope.launch(Dispatchers.IO) {
            recordRemovedCall(call, wasAnswered, isOutgoing)
            if (!wasAnswered && !isOutgoing) {
                handleCallRemoved(call, nm, hasActiveOngoingCall)
            }
        }
    }

    /**
     * The caller's number, digits and plus only: the handle, the gateway address, a display name
     * made of digits, the incoming-address extra, then the number the screening service heard for
     * this subscription. "Unknown" when none is usable.
     */
    fun extractPhoneFromCall(call: Call, subscriptionId: Int): String {
        val details = call.details
        @Suppress("DEPRECATION")
        val extraAddress = details?.intentExtras?.let { extras ->
            extras.getParcelable<Uri>("android.telecom.extra.INCOMING_CALL_ADDRESS")?.schemeSpecificPart
                ?: extras.getString("android.telecom.extra.INCOMING_CALL_ADDRESS")
        }
        val candidates = listOf(
            details?.handle?.schemeSpecificPart,
            details?.gatewayInfo?.originalAddress?.schemeSpecificPart,
            details?.callerDisplayName?.takeIf { name -> name.any { it.isDigit() } && name.all { it.isDigit() || it in "+-(). " } },
            extraAddress,
        ).map { it?.replace(CALL_DIGIT_STRIP_REGEX, "") }
        val claimed = if (candidates.none { IncomingCallIdentity.isUsableNumber(it) } && call.state == Call.STATE_RINGING) {
            CallManager.claimIncomingNumber(subscriptionId)
        } else null
        // The number on screen stands in only for the front call once it is talking or held.
        val isFrontCallInProgress = CallManager.activeCall == call &&
            call.state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)
        return IncomingCallIdentity.resolveArrivingNumber(
            candidates + claimed,
            CallManager.activeCallerPhone.value,
            isFrontCallInProgress,
        )
    }

    /** The name this service may show for [phone]; blank when [candidate] is no usable name. */
    fun vettedNameFor(candidate: String?, phone: String): String = com.example.vettedNameFor(candidate, phone)

    fun subscriptionIdOf(call: Call): Int =
        IncomingCallRouting.subscriptionIdFromAccountId(call.details?.accountHandle?.id)

    /**
     * Rejects a call whose caller the user blocked, clears its ring and notification, and writes a
     * BLOCKED row to call history with the reason.
     */
    fun rejectBlockedCall(call: Call, cleanPhone: String, initialName: String, reason: String) {
        blockedCalls.add(call)
        IncomingCallRinger.stop()
        BlockedCallRejection(call).rejectCall()
        try {
            // A blocked waiting call leaves the notice of the call in front in place.
            if (CallManager.activeCall == null || CallManager.activeCall == call) CallNotificationManager.cancelCallNotification(applicationContext)
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
        serviceScope.launch(Dispatchers.IO) {
            try {
                val db = WhoCallerDatabase.getDatabase(applicationContext, serviceScope)
                db.callLogDao().insertCallLog(
                    CallLogEntity(
                        phone = cleanPhone,
                        callerName = initialName,
                        callType = CallType.BLOCKED,
                        timestamp = callBeganAt[call] ?: System.currentTimeMillis(),
                        spamCategory = reason,
                    )
                )
            } catch (e: Exception) {
                SafeLog.w(TAG, "The blocked call could not be logged", e)
            }
        }
    }

    /** Direction from Telecom where it says so, else from the state the call arrives in. */
    private fun isOutgoingCall(call: Call): Boolean {
        val details = call.details
        if (details != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (details.callDirection) {
                Call.Details.DIRECTION_OUTGOING -> return true
                Call.Details.DIRECTION_INCOMING -> return false
            }
        }
        return call.state in listOf(Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_SELECT_PHONE_ACCOUNT)
    }

    /** The stored caller row that answers for [cleanPhone], or null when there is none. */
    private suspend fun readLocalRecord(cleanPhone: String): CallerNameRules.RowBelief? = try {
        val db = WhoCallerDatabase.getDatabase(applicationContext, serviceScope)
        val key = ContactKeyRules.canonicalKey(cleanPhone).ifBlank { cleanPhone }
        val row = db.callerDao().getCallerByPhone(key) ?: db.callerDao().getCallerByPhone(cleanPhone)
        row?.let { CallerNameRules.believedRow(it, cleanPhone) }
    } catch (e: Exception) {
        SafeLog.w(TAG, "The caller record could not be read", e)
        null
    }

    private suspend fun readContactName(cleanPhone: String): String? = try {
        com.example.util.ContactLookupHelper.resolveCaller(applicationContext, cleanPhone).name
    } catch (e: Exception) {
        SafeLog.w(TAG, "The contact could not be looked up", e)
        null
    }

    private fun openCallScreen(
        cleanPhone: String,
        name: String,
        isSpam: Boolean,
        isOutgoing: Boolean,
        isIncomingWaiting: Boolean,
        simSlot: Int,
    ) {
        val intent = Intent(this, CallActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            putExtra("caller_phone", cleanPhone)
            putExtra("caller_name", name)
            putExtra("caller_is_spam", isSpam)
            putExtra(
                "call_type",
                when {
                    isOutgoing -> "OUTGOING"
                    isIncomingWaiting -> "INCOMING_WAITING"
                    else -> "INCOMING"
                }
            )
            putExtra("is_waiting", isIncomingWaiting)
            putExtra("sim_slot", simSlot)
            putExtra("simSlot", simSlot)
        }
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // The full-screen call notification stays up when the system refuses the start.
            SafeLog.w(TAG, "Direct activity start restricted by OS: ${e.message}")
        }
    }

    companion object {
        /**
         * True when [number] is written with a country code other than the phone's own, e.g.
         * "+4420…" on an Indian SIM. Numbers in local form and national service lines are never
         * international.
         */
        fun isTrulyInternational(context: Context, number: String): Boolean {
            val clean = number.replace(CALL_DIGIT_STRIP_REGEX, "")
            val international = when {
                clean.startsWith("+") -> clean.drop(1)
                clean.startsWith("00") -> clean.drop(2)
                else -> return false
            }
            if (international.isBlank() || CountryCodeHelper.isNationalServiceLine(clean)) return false
            val homeDialCode = CountryCodeHelper.detectCountry(context).dialCode.filter { it.isDigit() }
            return homeDialCode.isNotEmpty() && !international.startsWith(homeDialCode)
        }
    }
}

/** The follow-up CallStateCallback runs when a call's details bring a different number. */
internal suspend fun onDetailsChangedFollowUp(
    updatedClean: String,
    service: WhoCallerInCallService,
    updatedRaw: String,
    targetCall: Call,
    isIncomingWaiting: Boolean,
    simSlot: Int,
    isOutgoing: Boolean,
    subscriptionId: Int,
) = DetailsChangedCallerUpdate(
    updatedClean, service, updatedRaw, targetCall, isIncomingWaiting, simSlot, isOutgoing, subscriptionId
).updateDetails()
