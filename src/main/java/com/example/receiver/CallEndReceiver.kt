/*
 * Reacts to system phone-state broadcasts (RINGING, OFFHOOK, IDLE). It first checks each one
 * against the live telephony state, then records the call's timing in a private preferences file.
 * Next it routes the broadcast either to the app's own call handling or to a fallback path that
 * drives CallManager, the call notifications and CallActivity. On ringing it resolves the SIM slot
 * and a caller name in the background under goAsync, then opens the call screen. On off-hook it
 * marks the call answered or outgoing. On idle it takes a snapshot of the recorded call, clears
 * it, and then either writes a call-log row (offering an unknown incoming caller to the work-lead
 * auto-save) or briefly waits for one to appear. The preferences
 * file is the only state carried between broadcasts, so rememberTheShapeOfTheCall must always run
 * before takeTheFinishedCall reads and removes the same keys.
 */
package com.example.receiver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CallLog
import android.telecom.Call
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.example.CallActivity
import com.example.CallManager
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallLogEntity
import com.example.data.repository.WhoCallerRepository
import com.example.util.CallLeadAutoSave
import com.example.util.CallLogLoadingPlan
import com.example.util.CallLogOrdering
import com.example.util.CallLogRefreshBus
import com.example.util.CallLogTypeMapping
import com.example.util.CallNotificationManager
import com.example.util.CallerNameAnnouncer
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.IncomingCallNotificationDispatch
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CallEndReceiver : BroadcastReceiver() {

    /**
     * All keys live in one private preferences file. KEY_LAST_* drive the state machine from one
     * broadcast to the next, and KEY_CALL_* describe the current call until takeTheFinishedCall
     * removes them.
     */
    private companion object {
        private const val TAG = "CallEndReceiver"
        private const val PREFS_NAME = "whocaller_telephony_state"
        private const val KEY_LAST_STATE = "last_state"
        private const val KEY_WAS_ANSWERED = "was_answered"
        private const val KEY_LAST_NUMBER = "last_number"
        private const val KEY_CALL_BEGAN_AT = "call_began_at"
        private const val KEY_CALL_ANSWERED_AT = "call_answered_at"
        private const val KEY_CALL_IS_OUTGOING = "call_is_outgoing"
        private const val KEY_CALL_NUMBER = "call_number"

        /**
         * These are alias extra names tried in order by readSlotHints; any of them may be missing
         * from a given broadcast.
         */
        private const val EXTRA_SUBSCRIPTION_ID = "android.telephony.extra.SUBSCRIPTION_ID"
        private const val EXTRA_SUBSCRIPTION_INDEX = "android.telephony.extra.SUBSCRIPTION_INDEX"
        private const val EXTRA_SLOT_INDEX = "android.telephony.extra.SLOT_INDEX"

        private const val EXTRA_PLAIN_SUBSCRIPTION_ID = "subscription_id"
        private const val EXTRA_PLAIN_SLOT_INDEX = "slot_index"
        private const val EXTRA_PLAIN_SLOT_ID = "slot_id"

        /**
         * Slots here count from 1, while SubscriptionInfo.simSlotIndex counts from 0, which is why
         * the code below adds 1 when converting.
         */
        private const val SIM_SLOT_ONE = 1
        private const val SIM_SLOT_TWO = 2
        private const val FALLBACK_SIM_SLOT = SIM_SLOT_ONE

        /**
         * These process-wide scopes outlive any receiver instance. SupervisorJob keeps one failed
         * child from cancelling the others. noticeScope runs the notification lookup, and
         * workScope runs the database work after a call ends; workScope is also handed to the
         * database builder.
         */
        private val noticeScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private val workScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * waitForTheRowToArrive queries every 120 ms for at most 1.5 s, which comes to roughly 13
         * queries per ended call.
         */
        private const val ROW_WAIT_MS = 1_500L
        private const val ROW_POLL_MS = 120L

    }

    /**
     * Holds the raw hints from the broadcast extras. Either field stays null when no alias carried
     * a non-negative value.
     */
    private data class SlotHints(val subscriptionId: Int? = null, val slotIndex: Int? = null)

    /**
     * Order matters here: screen the broadcast, store the number, record the call's timing, and
     * only then branch on the state. Every branch reads preferences written by earlier broadcasts.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        if (stateStr != TelephonyManager.EXTRA_STATE_RINGING &&
            stateStr != TelephonyManager.EXTRA_STATE_OFFHOOK &&
            stateStr != TelephonyManager.EXTRA_STATE_IDLE
        ) return

        // Ignore call-state broadcasts that the live phone state contradicts, so that no
        // session writes or call handling below are reached for them.
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        /**
         * This also returns false when the device call state cannot be read, so such broadcasts
         * are dropped without touching any preferences.
         */
        if (!isGenuineCallState(context, stateStr, incomingNumber)) {
            SafeLog.w(TAG, "Refused a call-state broadcast that the phone does not agree with")
            return
        }

        // Persist incoming number
        if (!incomingNumber.isNullOrBlank()) {
            // The number is only overwritten when it is non-blank, so a later broadcast without
            // the extra keeps the earlier number for OFFHOOK and IDLE to use.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_LAST_NUMBER, incomingNumber).apply()
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastNumberPrefs = incomingNumber
        /**
         * This runs before every branch so the timing keys already exist when IDLE takes its
         * snapshot.
         */
        rememberTheShapeOfTheCall(prefs, stateStr, lastNumberPrefs)

        // Check if we manage our own calls via CallService
        if (CallManager.activeCall != null || CallManager.callsList.value.isNotEmpty()) {
            if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                // The snapshot must come before the edit below, because takeTheFinishedCall falls
                // back to KEY_LAST_NUMBER, which that edit removes.
                val call = takeTheFinishedCall(prefs)
                prefs.edit().putString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                    .putBoolean(KEY_WAS_ANSWERED, false)
                    .remove(KEY_LAST_NUMBER)
                    .apply()
                finishTheCall(context, call, theAppWasHoldingTheCall = true)
            }
            return
        }

        /**
         * This is read before this broadcast's own state is stored, so OFFHOOK can tell whether a
         * RINGING came just before it. With nothing stored, it defaults to IDLE.
         */
        val lastState = prefs.getString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_IDLE) ?: TelephonyManager.EXTRA_STATE_IDLE

        if (stateStr == TelephonyManager.EXTRA_STATE_RINGING) {
            // Incoming call ringing! Launch Custom UI!
            prefs.edit()
                .putBoolean(KEY_WAS_ANSWERED, false)
                .putString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .apply()

            // The number comes from the extra, otherwise from the saved last number, otherwise it
            // is empty.
            val currentNumber =
                incomingNumber ?: prefs.getString(KEY_LAST_NUMBER, "") ?: ""

            // Everything except digits and '+' is removed, so "+1 (555) 010-2000" becomes
            // "+15550102000". A number that strips to empty skips this whole block, and the
            // broadcast ends with only preferences updated.
            val cleanNumber = currentNumber.replace("[^\\d+]".toRegex(), "")

            if (cleanNumber.isNotBlank()) {
                // The hints are read from the intent here, before the work moves to the background
                // coroutine.
                val hints = readSlotHints(intent)

                // INSTANT CALLER DETECTION: Try to resolve from local FastCache immediately!
                val result = goAsync()
                val scope = CoroutineScope(Dispatchers.IO)
                scope.launch {
                    try {
                        // RECEIVER WATCHDOG: isolate hanging suspension loops with a 10-second timeout
                        withTimeoutOrNull(10000L) {
                            // Resolve the right SIM before showing anything.
                            val simSlot = resolveIncomingSimSlot(context, hints)

                            val fastName = FastCacheManager.getFastName(cleanNumber)
                            // The cached name is rejected when it is blank, one of the placeholder
                            // labels, or just the number itself. In those cases the formatted
                            // number is shown instead.
                            val isValidFastName = !fastName.isNullOrBlank() &&
                                !fastName.equals("Unknown", ignoreCase = true) &&
                                !fastName.equals("Unknown Caller", ignoreCase = true) &&
                                !fastName.equals("Private Number", ignoreCase = true) &&
                                !PhoneNumberNormalizer.isSameNumber(fastName, cleanNumber)
                            val displayNameInit = if (isValidFastName) fastName!! else PhoneNumberNormalizer.formatDisplay(cleanNumber)

                            // Determine call state (waiting or incoming)
                            val activeCallerNameVal = CallManager.activeCall
                            // The earlier early return already ruled out a tracked call, so this
                            // mostly rests on the two flags. Because it runs later on IO, it does
                            // see any call added in the meantime.
                            val isCallingOrConnected =
                                CallManager.isCallActive.value ||
                                CallManager.isCallConnected.value ||
                                (activeCallerNameVal != null && activeCallerNameVal.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) ||
                                CallManager.callsList.value.any { it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }

                            // This string reaches CallActivity as the "call_type" extra. Waiting
                            // calls go through setCallWaiting, while a new session is prepared
                            // only when nothing else is live.
                            val callType = if (isCallingOrConnected) {
                                CallManager.setCallWaiting(
                                    call = null,
                                    phone = cleanNumber,
                                    name = displayNameInit,
                                    isSpam = false,
                                    simSlot = simSlot
                                )
                                "INCOMING_WAITING"
                            } else {
                                CallManager.prepareNewCallSession(outgoing = false, initialPhone = cleanNumber)
                                CallManager.updateActiveCaller(cleanNumber, displayNameInit, false, simSlot, 0L)
                                "INCOMING"
                            }

                            // Show the incoming-call notification immediately and then refine it
                            // with contact enrichment.
                            val callerIsSpam = AtomicBoolean(false)
                            // The three lambdas supply the first post, the contact lookup and the
                            // repost, all with the same number and slot. The awaited value is
                            // treated as the resolved name, and null or blank falls back below.
                            val resolvedName =
                                IncomingCallNotificationDispatch.putUpThenEnrich(
                                    nameOnThePhone = displayNameInit,
                                    putTheNoticeUp = { name ->
                                        CallNotificationManager.showIncomingCallNotification(
                                            context.applicationContext,
                                            cleanNumber,
                                            name,
                                            simSlot
                                        )
                                    },
                                    askTheDirectory = {
                                        val caller = withTimeoutOrNull(5000L) {
                                            ContactLookupHelper.resolveCaller(context, cleanNumber)
                                        }
                                        callerIsSpam.set(caller?.isSpam == true)
                                        caller?.name
                                    },
                                    fillTheNameIn = { name ->
                                        CallNotificationManager.showIncomingCallNotification(
                                            context.applicationContext,
                                            cleanNumber,
                                            name,
                                            simSlot
                                        )
                                    },
                                    background = noticeScope
                                ).await()

                            val displayName = if (resolvedName.isNullOrBlank()) {
                                displayNameInit
                            } else {
                                resolvedName
                            }

                            // CallManager is updated a second time only when the name actually
                            // changed. Note that the spam flag reaches CallManager only on the
                            // waiting path.
                            if (displayName != displayNameInit) {
                                if (isCallingOrConnected) {
                                    CallManager.setCallWaiting(
                                        call = null,
                                        phone = cleanNumber,
                                        name = displayName,
                                        isSpam = callerIsSpam.get(),
                                        simSlot = simSlot
                                    )
                                } else {
                                    CallManager.updateActiveCaller(cleanNumber, displayName, false, simSlot, 0L)
                                }
                            }

                            // NEW_TASK is needed because this starts from a non-activity context.
                            // SINGLE_TOP, CLEAR_TOP and REORDER_TO_FRONT bring back an existing
                            // CallActivity instead of stacking a new one.
                            val intent = Intent(context, CallActivity::class.java).apply {
                                addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                )
                                putExtra("caller_phone", cleanNumber)
                                putExtra("caller_name", displayName)
                                putExtra("caller_is_spam", callerIsSpam.get())
                                putExtra("call_type", callType)
                                putExtra("is_waiting", isCallingOrConnected)
                                // The slot is sent under both spellings of the key, because either
                                // one may be read.
                                putExtra("sim_slot", simSlot)
                                putExtra("simSlot", simSlot)
                            }
                            // The OS may refuse to start an activity from the background. The
                            // incoming notification posted earlier stays in place either way.
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                SafeLog.w(TAG, "Direct activity start restricted by OS: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        SafeLog.e(TAG, "Error resolving incoming call", e)
                    } finally {
                        // Finishing inside finally releases the broadcast after a timeout or an
                        // error as well.
                        try {
                            result.finish()
                        } catch (e: Exception) {
                            SafeLog.w(TAG, "The call could not be finished cleanly", e)
                        }
                    }
                }
                return
            }
        } else if (stateStr == TelephonyManager.EXTRA_STATE_OFFHOOK) {
            // Call answered!
            CallerNameAnnouncer.stop()

            // This relies on the state stored by the previous broadcast: only a RINGING right
            // before it counts as an answered incoming call.
            val wasRinging = lastState == TelephonyManager.EXTRA_STATE_RINGING
            prefs.edit()
                .putBoolean(KEY_WAS_ANSWERED, true)
                .putString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
                .apply()

            // Number priority is CallManager's current caller (unless blank or "Unknown"), then
            // the extra, then the saved last number.
            val saved = CallManager.activeCallerPhone.value.takeIf { it.isNotBlank() && it != "Unknown" }
            val currentNumber = saved
                ?: incomingNumber?.takeIf { it.isNotBlank() }
                ?: prefs.getString(KEY_LAST_NUMBER, "") ?: ""
            val cleanNumber = currentNumber.replace("[^\\d+]".toRegex(), "")

            // The connect time is taken now, so the ongoing timer starts from this OFFHOOK
            // broadcast, not from the real answer moment.
            if (wasRinging && cleanNumber.isNotBlank()) {
                // Incoming call answered
                CallManager.markCallConnected()

                val savedName = CallManager.activeCallerName.value
                CallNotificationManager.showOngoingCallNotification(
                    context.applicationContext,
                    cleanNumber,
                    savedName.ifBlank { PhoneNumberNormalizer.formatDisplay(cleanNumber) },
                    isOutgoing = false,
                    simSlot = CallManager.activeSimSlot.value.toInt(),
                    callStartTime = System.currentTimeMillis()
                )
                return
            }
            // Any OFFHOOK whose previous stored state was not RINGING takes this path and gets the
            // outgoing notification.
            if (cleanNumber.isNotBlank()) {
                val savedName = CallManager.activeCallerName.value
                CallNotificationManager.showOutgoingCallNotification(
                    context.applicationContext,
                    cleanNumber,
                    savedName.ifBlank { PhoneNumberNormalizer.formatDisplay(cleanNumber) },
                    CallManager.activeSimSlot.value.toInt()
                )
            }
        } else if (stateStr == TelephonyManager.EXTRA_STATE_IDLE) {
                // Call ended!
                CallerNameAnnouncer.stop()
                // Only a real Telecom call still live counts as ongoing: the ringing path's
                // prepareNewCallSession sets the session flags without any Telecom call.
                val hasActiveCall = (CallManager.activeCall != null && CallManager.activeCall?.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) ||
                                   CallManager.callsList.value.any { it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }

                if (!hasActiveCall) {
                    // Call ended normally
                    val call = takeTheFinishedCall(prefs)
                    CallManager.clearActiveCaller()
                    
                    // Dismiss status bar call notification
                    CallNotificationManager.cancelCallNotification(context.applicationContext)

                    prefs.edit()
                        .putBoolean(KEY_WAS_ANSWERED, false)
                        .putString(KEY_LAST_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                        .remove(KEY_LAST_NUMBER)
                        .apply()

                    // Passing false makes finishTheCall write the call-log row itself.
                    finishTheCall(context, call, theAppWasHoldingTheCall = false)
                } else {
                    // IDLE received while a call is still ongoing: clear the waiting call
                    // and keep the ongoing active call.
                    SafeLog.d(TAG, "EXTRA_STATE_IDLE received but active call is still ongoing. Clearing waiting state and preserving ongoing active call.")
                    // The argument is true only when the tracked active call is in STATE_ACTIVE.
                    CallManager.clearCallWaiting(CallManager.activeCall?.state == Call.STATE_ACTIVE)
                    prefs.edit()
                        .remove(KEY_LAST_NUMBER)
                        .apply()
                        
                    // apply updates the in-memory preferences at once, so KEY_LAST_NUMBER is
                    // already gone here. The snapshot's number therefore comes only from
                    // KEY_CALL_NUMBER.
                    val call = takeTheFinishedCall(prefs)
                    finishTheCall(context, call, theAppWasHoldingTheCall = true)
                }
            }
    }

    /**
     * Returns false when the device state is unknown. RINGING or OFFHOOK passes when any SIM is
     * busy or the number is known; IDLE passes when no SIM is busy or the number is known. For
     * example, an IDLE while the other SIM is still off-hook passes only through numberIsKnown.
     */
    private fun isGenuineCallState(
        context: Context,
        stateStr: String,
        incomingNumber: String?
    ): Boolean {
        val deviceBusy = deviceCallInProgress(context) ?: return false
        return when (stateStr) {
            TelephonyManager.EXTRA_STATE_RINGING,
            TelephonyManager.EXTRA_STATE_OFFHOOK -> deviceBusy || numberIsKnown(context, incomingNumber)
            TelephonyManager.EXTRA_STATE_IDLE -> !deviceBusy || numberIsKnown(context, incomingNumber)
            else -> false
        }
    }

    /**
     * Collects the global call state and, with READ_PHONE_STATE granted, one state per active
     * subscription, skipping any that fail. It returns null if the service is missing or the
     * global read throws, and otherwise true when any state is RINGING or OFFHOOK.
     */
    private fun deviceCallInProgress(context: Context): Boolean? {
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return null
        val states = mutableListOf<Int>()
        try {
            states.add(@Suppress("DEPRECATION") telephony.callState)
        } catch (_: SecurityException) {
            return null
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val manager = context.getSystemService(SubscriptionManager::class.java)
                manager?.activeSubscriptionInfoList?.forEach { sub ->
                    try {
                        val perSub = telephony.createForSubscriptionId(sub.subscriptionId)
                        @Suppress("DEPRECATION")
                        states.add(perSub.callState)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
                SafeLog.w(TAG, "The list of SIMs could not be read")
            }
        }
        if (states.isEmpty()) return null
        return states.any {
            it == TelephonyManager.CALL_STATE_RINGING ||
                it == TelephonyManager.CALL_STATE_OFFHOOK
        }
    }

    /**
     * The candidates are the extra, CallManager's two numbers and the saved last number, while
     * only CallManager's two count as trusted. Because those two appear in both lists, either one
     * being non-blank is enough for true. Otherwise each candidate is looked up in the system call
     * log.
     */
    private fun numberIsKnown(context: Context, incomingNumber: String?): Boolean {
        val claimed = buildList {
            incomingNumber?.takeIf { it.isNotBlank() }?.let { add(it) }
            CallManager.activeCallerPhone.value
                .takeIf { it.isNotBlank() }?.let { add(it) }
            CallManager.primedIncomingPhone.value
                .takeIf { it.isNotBlank() }?.let { add(it) }
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_LAST_NUMBER, "")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { add(it) }
            } catch (_: Exception) {
                SafeLog.w(TAG, "The last known number could not be read")
            }
        }
        if (claimed.isEmpty()) return false
        val trusted = listOf(
            CallManager.activeCallerPhone.value,
            CallManager.primedIncomingPhone.value
        ).filter { it.isNotBlank() }
        for (claim in claimed) {
            if (trusted.any { isSameNumber(claim, it) }) return true
        }
        return claimed.any { isInDeviceCallLog(context, it) }
    }

    /**
     * If the normalizer throws, the fallback compares the two strings reduced to digits and '+'.
     */
    private fun isSameNumber(first: String, second: String): Boolean {
        return try {
            PhoneNumberNormalizer.isSameNumber(first, second)
        } catch (_: Exception) {
            first.replace("[^\\d+]".toRegex(), "") ==
                second.replace("[^\\d+]".toRegex(), "")
        }
    }

    /**
     * LIKE '%clean%' matches by substring, so "5550102" also finds "+15550102000". Only the first
     * row returned is then compared with isSameNumber. Any exception yields false.
     */
    private fun isInDeviceCallLog(context: Context, number: String): Boolean {
        val clean = number.replace("[^\\d+]".toRegex(), "")
        if (clean.isBlank()) return false
        return try {
            val cursor = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER),
                "number LIKE ?",
                arrayOf("%$clean%"),
                null
            ) ?: return false
            return cursor.use { logCursor ->
                if (!logCursor.moveToFirst()) return@use false
                val logged = logCursor.getString(0).orEmpty()
                isSameNumber(logged, clean)
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Subscription aliases are tried before slot aliases. The first alias holding a non-negative
     * value wins in each group.
     */
    private fun readSlotHints(intent: Intent): SlotHints {
        // Different ROMs and Android API levels use different extra keys for the
        // "call belongs to this subscription / SIM" hint, so try each known alias.
        val subId =
            readIntExtra(intent, EXTRA_SUBSCRIPTION_INDEX)
                ?: readIntExtra(intent, EXTRA_SUBSCRIPTION_ID)
                ?: readIntExtra(intent, EXTRA_PLAIN_SUBSCRIPTION_ID)
        val rawSlot =
            readIntExtra(intent, EXTRA_SLOT_INDEX)
                ?: readIntExtra(intent, EXTRA_PLAIN_SLOT_INDEX)
                ?: readIntExtra(intent, EXTRA_PLAIN_SLOT_ID)
        return SlotHints(subscriptionId = subId, slotIndex = rawSlot)
    }

    /**
     * getIntExtra returns the -1 default when the key is missing or holds another type, so a
     * string form such as "1 " is parsed next. Negative values count as absent.
     */
    private fun readIntExtra(intent: Intent, key: String): Int? {
        return try {
            val direct = intent.getIntExtra(key, -1)
            if (direct >= 0) return direct
            intent.getStringExtra(key)?.trim()?.toIntOrNull()?.takeIf { it >= 0 }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The order is: subscription-to-slot map (1 or 2), then resolveSimSlot (only a result of 2 is
     * taken), then the live ringing SIM, then the broadcast slot index, and finally slot 1.
     */
    private fun resolveIncomingSimSlot(context: Context, hints: SlotHints): Int {
        hints.subscriptionId?.let { subId ->
            SimManagerHelper.getSubIdToSimSlotMap(context)[subId.toString()]
                ?.takeIf { it == SIM_SLOT_ONE || it == SIM_SLOT_TWO }
                ?.let { return it }

            SimManagerHelper.resolveSimSlot(context, null, subId.toString(), null)
                .takeIf { it == SIM_SLOT_TWO }
                ?.let { return it }
        }

        ringingSimSlot(context)?.let { return it }

        hints.slotIndex?.let { slotIndex ->
            slotFromBroadcastIndex(context, slotIndex)?.let { return it }
        }

        return FALLBACK_SIM_SLOT
    }

    /**
     * The first RINGING subscription wins at once; otherwise the first OFFHOOK one is returned.
     * For example, SIM 1 off-hook and SIM 2 ringing gives 2. With no permission or no busy SIM, it
     * returns null.
     */
    private fun ringingSimSlot(context: Context): Int? {
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return null
        var activeOnOtherSlot: Int? = null

        activeSubscriptions(context).forEach { sub ->
            val slot = sub.simSlotIndex + 1
            if (slot != SIM_SLOT_ONE && slot != SIM_SLOT_TWO) return@forEach

            @Suppress("DEPRECATION")
            val callState = try {
                telephony.createForSubscriptionId(sub.subscriptionId).callState
            } catch (_: Exception) {
                return@forEach
            }

            when (callState) {
                TelephonyManager.CALL_STATE_RINGING -> return slot
                TelephonyManager.CALL_STATE_OFFHOOK ->
                    if (activeOnOtherSlot == null) activeOnOtherSlot = slot
            }
        }

        return activeOnOtherSlot
    }

    /**
     * The index is taken as 0-based when an active SIM has it, and as already 1-based when only
     * index−1 exists. With SIMs {0,1}, a 1 gives 2; with {0}, a 1 gives 1; with {0,1}, a 3 gives
     * null.
     */
    private fun slotFromBroadcastIndex(context: Context, slotIndex: Int): Int? {
        if (slotIndex < 0) return null

        val observedSlots = activeSubscriptions(context)
            .map { it.simSlotIndex }
            .toSet()
        if (observedSlots.isEmpty()) return null

        return when {
            observedSlots.contains(slotIndex) -> slotIndex + 1
            slotIndex > 0 && observedSlots.contains(slotIndex - 1) -> slotIndex
            else -> null
        }
    }

    /**
     * Returns an empty list without READ_PHONE_STATE or when the read throws, so callers see no
     * SIMs instead of an error.
     */
    private fun activeSubscriptions(context: Context): List<SubscriptionInfo> {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList()
        }

        return try {
            val manager = context.getSystemService(SubscriptionManager::class.java)
            manager?.activeSubscriptionInfoList ?: emptyList()
        } catch (_: Exception) {
            SafeLog.w(TAG, "The list of SIMs could not be read")
            emptyList()
        }
    }

    /**
     * A snapshot of one call. A beganAt or answeredAt of 0 means that moment was never recorded.
     */
    private data class CallShape(
        val number: String,
        val beganAt: Long,
        val answeredAt: Long,
        val isOutgoing: Boolean
    )

    /**
     * RINGING always starts a fresh incoming record, even over an outgoing one. OFFHOOK leaves an
     * outgoing record alone, stamps the answer on a ringing record, and otherwise starts an
     * outgoing record with both times set to now. IDLE changes nothing. For example, ringing at T
     * and OFFHOOK at T+4000 stores answeredAt = T+4000.
     */
    private fun rememberTheShapeOfTheCall(
        prefs: SharedPreferences,
        state: String,
        incomingNumber: String?
    ) {
        val now = System.currentTimeMillis()
        val recordedBeganAt = prefs.getLong(KEY_CALL_BEGAN_AT, 0L)
        val recordedOutgoing = prefs.getBoolean(KEY_CALL_IS_OUTGOING, false)

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                prefs.edit()
                    .putLong(KEY_CALL_BEGAN_AT, now)
                    .putLong(KEY_CALL_ANSWERED_AT, 0L)
                    .putBoolean(KEY_CALL_IS_OUTGOING, false)
                    .apply()
                // When the extra is missing, KEY_CALL_NUMBER stays unset, and takeTheFinishedCall
                // falls back to KEY_LAST_NUMBER.
                if (!incomingNumber.isNullOrBlank()) {
                    prefs.edit().putString(KEY_CALL_NUMBER, incomingNumber).apply()
                }
            }

            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                val answeredAt = prefs.getLong(KEY_CALL_ANSWERED_AT, 0L)
                val behindACall = recordedOutgoing
                val ringing = recordedBeganAt > 0L && answeredAt <= 0L

                if (behindACall) return

                if (ringing) {
                    prefs.edit().putLong(KEY_CALL_ANSWERED_AT, now).apply()
                } else {
                    prefs.edit()
                        .putLong(KEY_CALL_BEGAN_AT, now)
                        .putLong(KEY_CALL_ANSWERED_AT, now)
                        .putBoolean(KEY_CALL_IS_OUTGOING, true)
                        .apply()

                    // A number for an outgoing call is stored only when CallManager holds a call
                    // and a caller phone; otherwise the last-number fallback applies later.
                    val activeCaller = CallManager.activeCallerPhone.value
                    if (CallManager.activeCall != null && activeCaller.isNotBlank()) {
                        prefs.edit().putString(KEY_CALL_NUMBER, activeCaller).apply()
                    }
                }
            }
        }
    }

    /**
     * Reads the snapshot, then removes the keys so each call is taken only once. A second IDLE
     * gets beganAt 0, which both the writer and the waiter skip.
     */
    private fun takeTheFinishedCall(prefs: SharedPreferences): CallShape {
        val call = CallShape(
            number = CallLogLoadingPlan.deviceCallPhone(
                prefs.getString(KEY_CALL_NUMBER, "").orEmpty().ifBlank {
                    prefs.getString(KEY_LAST_NUMBER, "").orEmpty().ifBlank { "" }
                }
            ),
            beganAt = prefs.getLong(KEY_CALL_BEGAN_AT, 0L),
            answeredAt = prefs.getLong(KEY_CALL_ANSWERED_AT, 0L),
            isOutgoing = prefs.getBoolean(KEY_CALL_IS_OUTGOING, false)
        )

        prefs.edit()
            .remove(KEY_CALL_BEGAN_AT)
            .remove(KEY_CALL_ANSWERED_AT)
            .remove(KEY_CALL_IS_OUTGOING)
            .remove(KEY_CALL_NUMBER)
            .apply()

        return call
    }

    /**
     * The refresh bus is notified before and after the background work. Each path through
     * onReceive reaches at most one goAsync call, because the ringing path returns before any call
     * to this method.
     */
    private fun finishTheCall(context: Context, call: CallShape, theAppWasHoldingTheCall: Boolean) {
        CallLogRefreshBus.notifyChanged()
        val appContext = context.applicationContext
        val pending = goAsync()
        workScope.launch {
            try {
                if (theAppWasHoldingTheCall) waitForTheRowToArrive(appContext, call)
                else writeTheCallRow(appContext, call)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The call that just ended could not be written down")
            } finally {
                CallLogRefreshBus.notifyChanged()
                try {
                    pending.finish()
                } catch (_: Exception) {
                    SafeLog.w(TAG, "The call could not be finished cleanly")
                }
            }
        }
    }

    /**
     * Nothing is written without a start time and a number. Any existing row for any spelling of
     * the number between beganAt−5 s and now+5 s also stops the write, which avoids duplicates.
     */
    private suspend fun writeTheCallRow(context: Context, call: CallShape) {
        if (call.beganAt <= 0L || call.number.isBlank()) return
        val db = WhoCallerDatabase.getDatabase(context, workScope)
        val callLogDao = db.callLogDao()
        val now = System.currentTimeMillis()

        val alreadyRecorded = callLogDao.getCallLogsForPhonesBetween(
            phones = CallLogOrdering.phoneSpellings(call.number),
            fromTimestamp = call.beganAt - 5_000L,
            toTimestamp = now + 5_000L
        )
        if (alreadyRecorded.isNotEmpty()) return

        // Duration is set only for answered incoming calls and is floored at 1 s. An answer at T
        // with now at T+42,300 gives 42, and T+300 gives 1. Outgoing calls always get 0.
        val durationSeconds =
            if (!call.isOutgoing && call.answeredAt > 0L)
                ((now - call.answeredAt) / 1_000L).toInt().coerceAtLeast(1)
            else 0
        // A failed lookup of the blocked list treats the caller as not blocked.
        val blocked = try {
            db.callerDao().isCallerBlocked(call.number)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The blocked list could not be read")
            false
        }
        val type = CallLogTypeMapping.mapFromAnswerState(
            isOutgoing = call.isOutgoing,
            wasAnswered = call.answeredAt > 0L,
            durationSeconds = durationSeconds,
            isBlocked = blocked
        )

        val fastName = FastCacheManager.getFastName(call.number)
        val name = CallLogLoadingPlan.deviceCallName(call.number, fastName)
        val repository = WhoCallerRepository(
            db.callerDao(),
            db.callLogDao(),
            db.spamReportDao(),
            db.phoneCommentDao()
        )
        repository.addCallLog(
            CallLogEntity(
                phone = call.number,
                callerName = name,
                callType = type,
                timestamp = call.beganAt,
                durationSeconds = durationSeconds,
                simSlot = CallManager.activeSimSlot.value.toInt()
            )
        )
        if (!call.isOutgoing) CallLeadAutoSave.fileUnknownCaller(context, call.number, name)
    }

    /**
     * This never writes anything. It re-queries with a window end that moves forward each time,
     * until a row appears or 1.5 s pass, which holds back the final refresh notification in
     * finishTheCall until then.
     */
    private suspend fun waitForTheRowToArrive(context: Context, call: CallShape) {
        if (call.number.isBlank() || call.beganAt <= 0L) return
        val callLogDao = WhoCallerDatabase.getDatabase(context, workScope).callLogDao()
        val phones = CallLogOrdering.phoneSpellings(call.number)
        val deadline = System.currentTimeMillis() + ROW_WAIT_MS

        while (true) {
            val rows = callLogDao.getCallLogsForPhonesBetween(
                phones = phones,
                fromTimestamp = call.beganAt - 5_000L,
                toTimestamp = System.currentTimeMillis() + 5_000L
            )
            if (rows.isNotEmpty()) return
            if (System.currentTimeMillis() >= deadline) return
            delay(ROW_POLL_MS)
        }
    }

}
