/*
 * Holds the single, process-wide picture of phone calls. Telecom Call objects arrive through
 * addCall and removeCall. User actions such as answer, hang up, hold, swap, merge, mute and route
 * go out to those calls, to the registered InCallService and to AudioManager, and the results are
 * published as read-only StateFlows for the screen and the ongoing-call notification. init must
 * run first, because persistence, audio, ringing and notification steps do nothing while
 * appContext is null, and registerInCallService must run before mute and route commands reach the
 * platform. Waiting, primed and session state change under the shared lock, and the front caller's
 * details are mirrored into encrypted preferences so a restart within five minutes can restore
 * them.
 */
package com.example

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.TelecomManager
import android.telecom.VideoProfile

import androidx.core.content.ContextCompat

import com.example.data.repository.UserPreferencesRepository
import com.example.util.AudioBoostManager
import com.example.util.CallNotificationManager
import com.example.util.CallerNameRules
import com.example.util.FastCacheManager
import com.example.util.isPlaceholderCallerName
import com.example.util.IncomingCallRingPolicy
import com.example.util.IncomingCallRinger
import com.example.util.NameNumberPairing
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import com.example.util.SimManagerHelper
import com.example.util.SpamDetectionEngine

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * All members live on one object instance. Three monitors are in play: lock for call, waiting and
 * primed-number state; ringbackToneLock for the tone generator; and the object itself, which the
 * activeCall setter synchronizes on. Kotlin monitors are reentrant, so a method holding lock may
 * call another that takes it again, as holdActiveAndAnswerWaiting does through clearCallWaiting.
 */
object CallManager {
  private const val TAG = "CallManager"
  /**
   * Application context set by init. Every step that needs a context returns early or does nothing
   * while this is null.
   */
  private var appContext: Context? = null
  private val _isMuted = MutableStateFlow(false)
  val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
  private val _isSpeaker = MutableStateFlow(false)
  val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()
  private val _currentRoute = MutableStateFlow(AudioRouteType.EARPIECE)
  val currentRoute: StateFlow<AudioRouteType> = _currentRoute.asStateFlow()
  /**
   * Route list used until the first CallAudioState arrives. clear() puts the same two entries
   * back, and updateAudioState replaces the list with the routes the platform reports.
   */
  private val _supportedRoutes = MutableStateFlow(
        listOf(
            AudioRouteInfo(AudioRouteType.EARPIECE, "Phone Earpiece", true),
            AudioRouteInfo(AudioRouteType.SPEAKER, "Speakerphone", false)
        )
    )
  val supportedRoutes: StateFlow<List<AudioRouteInfo>> = _supportedRoutes.asStateFlow()
  /**
   * Records whether the current mute came from the user. While it is false, updateAudioState and
   * performUnmuteAndRouteReaffirmation undo any mute they see. toggleMute and setMutedExplicit set
   * it; prepareNewCallSession and clear reset it.
   */
  @Volatile var userExplicitlyMuted: Boolean = false
  private val _isAudioBoostEnabled = MutableStateFlow(false)
  val isAudioBoostEnabled: StateFlow<Boolean> = _isAudioBoostEnabled.asStateFlow()
  /**
   * Ringback state guarded by ringbackToneLock. stopOutgoingRingbackTone stops and releases the
   * generator and resets both values.
   */
  @Volatile private var isOutgoingRingbackActive: Boolean = false
  @Volatile private var outgoingToneGenerator: ToneGenerator? = null
  private val ringbackToneLock = Any()
  private val _isTouchLocked = MutableStateFlow(false)
  val isTouchLocked: StateFlow<Boolean> = _isTouchLocked.asStateFlow()
  /**
   * Set once auto-loudspeaker has run for the current session, so later connect or reaffirmation
   * passes do not force the speaker back on after the user changed route. prepareNewCallSession
   * resets it.
   */
  @Volatile private var autoLoudspeakerHandledForCall: Boolean = false
  /**
   * Set by placeOutgoingCall, together with the cleaned number and wall-clock time below, just
   * before the outgoing call is requested from the platform.
   */
  @Volatile var isDialingSecondCall: Boolean = false
  @Volatile var pendingOutgoingPhone: String = ""
  @Volatile var pendingOutgoingTimestamp: Long = 0L
  /**
   * Weak, so this object never keeps the InCallService alive. get() yields null once the service
   * is gone, and every caller treats null as no service.
   */
  private var inCallServiceRef: WeakReference<InCallService>? = null
  /**
   * The last focus request made on API 26+, kept so abandonCallAudioFocus can release that same
   * request object.
   */
  private var callAudioFocusRequest: AudioFocusRequest? = null
  private val _isHeld = MutableStateFlow(false)
  val isHeld: StateFlow<Boolean> = _isHeld.asStateFlow()
  private val _isCallActive = MutableStateFlow(false)
  val isCallActive: StateFlow<Boolean> = _isCallActive.asStateFlow()
  /**
   * Writing this also updates isCallActive, under the object's own monitor rather than lock. Other
   * methods set isCallActive directly as well, so the flow can be true while activeCall is null,
   * for example after prepareNewCallSession or a restored session.
   */
  @Volatile var activeCall: Call? = null
        set(value) {
            synchronized(this) {
                field = value
                _isCallActive.value = value != null
            }
        }
  private val _activeCallerPhone = MutableStateFlow("")
  val activeCallerPhone: StateFlow<String> = _activeCallerPhone.asStateFlow()
  private val _activeCallerName = MutableStateFlow("")
  val activeCallerName: StateFlow<String> = _activeCallerName.asStateFlow()
  /**
   * Number and name heard for an incoming call before Telecom supplies one. updateActiveCaller
   * falls back to this number when it is given neither a usable number nor a subscription.
   */
  private val _primedIncomingPhone = MutableStateFlow("")
  val primedIncomingPhone: StateFlow<String> = _primedIncomingPhone.asStateFlow()
  private val _primedIncomingName = MutableStateFlow("")
  val primedIncomingName: StateFlow<String> = _primedIncomingName.asStateFlow()
  /**
   * Guards primedIncomingNumbers, incomingCallStartedAt, the incoming-call map, the waiting-call
   * fields and session resets, so their multi-step updates are seen as a whole.
   */
  private val lock = Any()
  /**
   * One record under these keys describes the front call. Each persist overwrites all six values,
   * and clear wipes them together.
   */
  private const val PREFS_NAME = "whocaller_active_call_state"
  private const val KEY_PHONE = "active_phone"
  private const val KEY_NAME = "active_name"
  private const val KEY_OUTGOING = "active_outgoing"
  private const val KEY_SIM_SLOT = "active_sim_slot"
  private const val KEY_START_TIME = "active_start_time"
  private const val KEY_CONNECTED = "active_connected"
  /**
   * Trims the candidate; a blank candidate gives an empty string. Names that
   * isPlaceholderCallerName accepts come back trimmed but otherwise untouched, and everything else
   * goes through CallerNameRules.displayName for this number. Callers treat an empty result as no
   * name and fall back to a formatted number.
   */
  private fun vettedNameFor(candidate: String?, phone: String): String {
        val trimmed = candidate?.trim().orEmpty()
        if (trimmed.isEmpty()) return ""
        if (isPlaceholderCallerName(trimmed)) return trimmed
        return CallerNameRules.displayName(trimmed, phone)
    }
  /**
   * Keeps the application context rather than the passed one, so an Activity is not held. It then
   * restores any saved call state on the IO scope, which may finish after init has returned.
   */
  fun init(context: Context) {
        appContext = context.applicationContext
        restoreScope.launch {
            restoreCallStateOnInit()
        }
    }
  /**
   * Writes all values through one editor and apply(), so the disk write happens in the background.
   * A missing context or preferences file makes this a no-op, and failures are only logged.
   */
  private fun persistCallState(
        phone: String,
        name: String,
        outgoing: Boolean,
        simSlot: Int,
        startTime: Long,
        connected: Boolean,
    ) {
        try {
            val ctx = appContext ?: return
            SecurePreferencesVault.getEncryptedPrefs(ctx, PREFS_NAME)?.edit()
                ?.putString(KEY_PHONE, phone)
                ?.putString(KEY_NAME, name)
                ?.putBoolean(KEY_OUTGOING, outgoing)
                ?.putInt(KEY_SIM_SLOT, simSlot)
                ?.putLong(KEY_START_TIME, startTime)
                ?.putBoolean(KEY_CONNECTED, connected)
                ?.apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
    }
    private fun clearPersistedCallState() {
        try {
            val ctx = appContext ?: return
            SecurePreferencesVault.getEncryptedPrefs(ctx, PREFS_NAME)?.edit()
                ?.clear()
                ?.apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
    }
    /**
     * Rebuilds the front caller from preferences after a process restart. A record without a
     * number or start time, or one five minutes old or older, is wiped instead. Otherwise the
     * number, vetted name, direction and SIM slot are published, and isCallActive is set without
     * any Call object.
     */
    private fun restorePersistedCallState() {
        try {
            val ctx = appContext ?: return
            val prefs = SecurePreferencesVault.getEncryptedPrefs(ctx, PREFS_NAME) ?: return
            val phone = prefs.getString(KEY_PHONE, "") ?: ""
            val startTime = prefs.getLong(KEY_START_TIME, 0L)
            if (phone.isBlank() || startTime <= 0L) {
                clearPersistedCallState()
                return
            }
            // Age is measured from the stored start time. 5 * 60 * 1000 = 300,000 ms, so a call
            // started 4 minutes ago is restored and one started 6 minutes ago is discarded.
            val ageMs = System.currentTimeMillis() - startTime
            if (ageMs >= 5 * 60 * 1000L) {
                clearPersistedCallState()
                return
            }
            val name = prefs.getString(KEY_NAME, "") ?: ""
            val outgoing = prefs.getBoolean(KEY_OUTGOING, false)
            // Slot 1 is the default used everywhere here when no slot is known.
            val simSlot = prefs.getInt(KEY_SIM_SLOT, 1)
            val connected = prefs.getBoolean(KEY_CONNECTED, false)

            NameNumberPairing.publish(_activeCallerPhone, _activeCallerName, phone, vettedNameFor(name, phone))
            _isOutgoing.value = outgoing
            _activeSimSlot.value = simSlot
            _isCallActive.value = true

            // Calling markCallConnected with the saved start keeps the duration continuous. Right
            // after restore the live start time is 0, so this counts as a fresh connect; a call
            // started 90 s earlier shows about 91 s on the first tick, one second later.
            if (connected) {
                markCallConnected(startTime)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
    }
  /**
   * Separate supervisor scope on IO, so a failing restore cannot cancel anything else. As a
   * property of the object it is created when the object is first used, before init can launch on
   * it.
   */
  private val restoreScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Reads the user setting synchronously. No context, or any error, counts as off.
   */
  private fun isAutoLoudspeakerPreferenceOn(): Boolean {
        val ctx = appContext ?: return false
        return try {
            UserPreferencesRepository(ctx.applicationContext).isAutoLoudspeakerEnabledSync()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
            false
        }
    }
  /**
   * Asks AutoLoudspeakerPolicy using the user setting, the connected flag and the handled flag.
   * When the policy allows it, the handled flag is set first so this runs at most once per
   * session. The route then goes to speaker through the service, and AudioManager's speakerphone
   * switch is turned on as well. Called from markCallConnected and from route reaffirmation.
   */
  private fun applyAutoLoudspeakerForCurrentCall() {
        try {
            val shouldEnable = AutoLoudspeakerPolicy.shouldTurnOnAutomatically(
                isAutoLoudspeakerPreferenceOn(),
                _isCallConnected.value,
                autoLoudspeakerHandledForCall,
            )
            if (!shouldEnable) return
            autoLoudspeakerHandledForCall = true
            setAudioRoute(AudioRouteType.SPEAKER)
            try {
                // Without a context, this return skips only the AudioManager step; setAudioRoute
                // has already updated the service and the flows.
                val ctx = appContext ?: return
                (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.isSpeakerphoneOn = true
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
    }
  /**
   * Flips the lock flag and returns the new value. prepareNewCallSession and clear turn it off.
   */
  fun toggleTouchLock(): Boolean {
        _isTouchLocked.value = !_isTouchLocked.value
        return _isTouchLocked.value
    }
  fun setTouchLock(locked: Boolean) {
        _isTouchLocked.value = locked
    }
  /**
   * Only updates the flow. toggleAudioBoost below returns AudioBoostManager's result without
   * touching this flow, so a caller that toggles must pass the result here to keep
   * isAudioBoostEnabled in step.
   */
  fun setAudioBoost(enabled: Boolean) {
        _isAudioBoostEnabled.value = enabled
    }
  fun toggleAudioBoost(context: Context): Boolean {
        return AudioBoostManager.toggleBoost(context)
    }
  /**
   * Plays no local tone. It only logs, leaving ringback to the network's in-band audio;
   * placeOutgoingCall calls it after the call is requested.
   */
  fun startOutgoingRingbackTone() {
        SafeLog.d(TAG, "Outgoing call active: relying on carrier network in-band audio")
    }
  /**
   * Called at the start of markCallConnected, clearActiveCaller, answerCall, hangUpCall and clear,
   * so it returns at once when neither the flag nor the generator is set.
   */
  fun stopOutgoingRingbackTone() {
        synchronized(ringbackToneLock) {
            if (!isOutgoingRingbackActive && outgoingToneGenerator == null) return
            try {
                outgoingToneGenerator?.stopTone()
                outgoingToneGenerator?.release()
                outgoingToneGenerator = null
                isOutgoingRingbackActive = false
                SafeLog.d(TAG, "Stopped outgoing ringback tone")
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to stop outgoing ringback tone", e)
            }
        }
    }
  /**
   * The flow is updated under lock; the notification is refreshed outside it.
   */
  fun setHeld(held: Boolean) {
        synchronized(lock) {
            _isHeld.value = held
        }
        CallManager.syncNotificationState()
    }
  /**
   * Keeps only digits and plus, so "+1 (555) 010-2000" becomes "+15550102000"; a blank result is
   * ignored. The number is published to the primed flows and appended, timestamped, to a buffer
   * that claimIncomingNumber later hands out per subscription.
   */
  fun primeIncomingPhone(phone: String, name: String = "") {
        val clean = phone.replace(Regex("[^\\d+]"), "")
        if (clean.isBlank() || clean == "Unknown") {
            return
        }
        val cleanName = CallerNameRules.displayName(name, clean)
        NameNumberPairing.publish(_primedIncomingPhone, _primedIncomingName, clean, cleanName)
        synchronized(lock) {
            primedIncomingNumbers += PrimedIncomingNumber(clean, cleanName, System.currentTimeMillis())
            // Keeps at most 8 entries. Adding a ninth drops the oldest, at index 0, whether or not
            // it was claimed.
            while (primedIncomingNumbers.size > MAX_PRIMED_INCOMING_NUMBERS) {
                primedIncomingNumbers.removeAt(0)
            }
        }
    }
  /**
   * Drops every primed entry, including ones already claimed by a live subscription.
   */
  fun clearPrimedIncomingPhone() {
        NameNumberPairing.clear(_primedIncomingPhone, _primedIncomingName)
        synchronized(lock) {
            primedIncomingNumbers.clear()
        }
    }
  /**
   * Replaces the map with a copy holding this entry under
   * IncomingCallRouting.keyFor(subscriptionId). A second entry for the same subscription
   * overwrites the first, and readers of the flow always see a whole map.
   */
  fun publishIncomingCall(entry: IncomingCallEntry) {
        synchronized(lock) {
            _incomingCalls.value = _incomingCalls.value + (IncomingCallRouting.keyFor(entry.subscriptionId) to entry)
        }
    }
  /**
   * Reads the current map without lock. The map is only ever replaced, not changed in place, so
   * this snapshot is consistent.
   */
  fun incomingCallFor(subscriptionId: Int): IncomingCallEntry? =
        IncomingCallRouting.recordFor(_incomingCalls.value, subscriptionId)
  /**
   * Removes the routing entry and marks primed numbers spent, so no later call claims them. This
   * covers numbers claimed by this subscription, plus unclaimed ones heard from 2 s before the
   * recorded start up to endedAt. Example: start 10,000 and end 25,000 spend unclaimed entries
   * heard from 8,000 to 25,000, while one heard at 7,900 stays live. Without a recorded start only
   * claimed entries are spent, and the start time itself stays in the map until it is overwritten.
   */
  fun clearIncomingCall(subscriptionId: Int, endedAt: Long = System.currentTimeMillis()) {
        synchronized(lock) {
            _incomingCalls.value = _incomingCalls.value - IncomingCallRouting.keyFor(subscriptionId)
            val startedAt = incomingCallStartedAt[subscriptionId]
            primedIncomingNumbers.filter { number ->
                number.claimedBy == subscriptionId ||
                    (
                        startedAt != null &&
                            number.claimedBy == NO_CALL &&
                            number.heardAt >= startedAt - PRIMED_LOOKBACK_MS &&
                            number.heardAt <= endedAt
                        )
            }.forEach { it.spent = true }
        }
    }
  /**
   * Records when a call on this subscription began; claimIncomingNumber needs this. NO_CALL (-1)
   * is ignored, and a later start for the same subscription overwrites the earlier one.
   */
  fun noteIncomingCallStarted(subscriptionId: Int, startedAt: Long = System.currentTimeMillis()) {
        if (subscriptionId == NO_CALL) return
        synchronized(lock) { incomingCallStartedAt[subscriptionId] = startedAt }
    }
  /**
   * Returns the primed number for this subscription, or null when no start is recorded or nothing
   * is live. An entry is live when it is not spent and was heard no earlier than 2 s before the
   * start; there is no upper bound. An entry this subscription already claimed wins, so repeated
   * calls return the same number. Otherwise the oldest unclaimed live entry is claimed. Example:
   * start 10,000 with unclaimed entries heard at 7,000 and 9,000 claims the 9,000 one.
   */
  fun claimIncomingNumber(subscriptionId: Int): String? {
        if (subscriptionId == NO_CALL) return null
        synchronized(lock) {
            val startedAt = incomingCallStartedAt[subscriptionId] ?: return null
            fun isLive(number: PrimedIncomingNumber) =
                !number.spent && number.heardAt >= startedAt - PRIMED_LOOKBACK_MS

            primedIncomingNumbers.firstOrNull { it.claimedBy == subscriptionId && isLive(it) }?.let {
                return it.phone
            }
            primedIncomingNumbers.firstOrNull { it.claimedBy == NO_CALL && isLive(it) }?.let { claimed ->
                claimed.claimedBy = subscriptionId
                return claimed.phone
            }
            return null
        }
    }
  /**
   * Oldest first, since entries are appended and trimmed from the front. Only touched under lock.
   */
  private val primedIncomingNumbers = ArrayList<PrimedIncomingNumber>()
  private const val MAX_PRIMED_INCOMING_NUMBERS = 8
  /**
   * Window before a call's recorded start in which a primed number still counts for that call.
   */
  private const val PRIMED_LOOKBACK_MS = 2_000L
  /**
   * Marks an entry claimed by no subscription, and also a call with no subscription.
   */
  private const val NO_CALL = -1
  private val incomingCallStartedAt = HashMap<Int, Long>()
  /**
   * claimedBy and spent change after creation, always under lock.
   */
  private class PrimedIncomingNumber(
        val phone: String,
        val name: String,
        val heardAt: Long,
        var claimedBy: Int = NO_CALL,
        var spent: Boolean = false,
    )
  /**
   * Incoming calls keyed per subscription. Exposed only through incomingCallFor.
   */
  private val _incomingCalls = MutableStateFlow<Map<String, IncomingCallEntry>>(emptyMap())
  private val _hasCallWaiting = MutableStateFlow(false)
  val hasCallWaiting: StateFlow<Boolean> = _hasCallWaiting.asStateFlow()
  private val _waitingCallerPhone = MutableStateFlow("")
  val waitingCallerPhone: StateFlow<String> = _waitingCallerPhone.asStateFlow()
  private val _waitingCallerName = MutableStateFlow("")
  val waitingCallerName: StateFlow<String> = _waitingCallerName.asStateFlow()
  private val _waitingSimSlot = MutableStateFlow(1)
  val waitingSimSlot: StateFlow<Int> = _waitingSimSlot.asStateFlow()
  private val _waitingIsSpam = MutableStateFlow(false)
  val waitingIsSpam: StateFlow<Boolean> = _waitingIsSpam.asStateFlow()
  /**
   * Set only by setCallWaiting when it is given a Call, and cleared by clearCallWaiting.
   * getEffectiveWaitingCall falls back to the calls list when this is null.
   */
  @Volatile var waitingCall: Call? = null
        private set
  private val _liveCallCount = MutableStateFlow(0)
  val liveCallCount: StateFlow<Int> = _liveCallCount.asStateFlow()
  /**
   * Counts live calls, skipping disconnected and disconnecting ones. The HashSet counts the
   * waiting call once even when it is also in the list: with A active, B ringing and waitingCall =
   * B, the count is 2, not 3.
   */
  private fun refreshLiveCallCount() {
        val live = HashSet<Call>()
        for (call in _callsList.value) {
            if (call.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) {
                live.add(call)
            }
        }
        val waiting = waitingCall
        if (waiting != null && waiting.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) {
            live.add(waiting)
        }
        _liveCallCount.value = live.size
    }
  /**
   * Marks a second call as waiting and fills the waiting flows with a resolved number and name,
   * then starts the waiting ring outside the lock. Nothing changes unless the code finds another
   * call besides call and sees that two calls really exist.
   */
  fun setCallWaiting(
        call: Call? = null,
        phone: String,
        name: String,
        simSlot: Int = 1,
        isSpam: Boolean = false,
    ) {
        synchronized(lock) {
            val activeCalls = _callsList.value.filter { it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }
            // Searches, in order, for another ACTIVE or HOLDING call, another RINGING call,
            // another DIALING or CONNECTING call, and finally activeCall when it is ACTIVE or
            // HOLDING and differs from call. The middle two searches need a non-null call.
            val waitingOrNewCall = activeCalls.firstOrNull { other ->
                (call == null || other != call) && other.state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)
            } ?: activeCalls.firstOrNull { other ->
                call != null && other != call && other.state == Call.STATE_RINGING
            } ?: activeCalls.firstOrNull { other ->
                call != null && other != call && other.state in listOf(Call.STATE_DIALING, Call.STATE_CONNECTING)
            } ?: run {
                if (activeCall != null && (call == null || activeCall != call) &&
                    activeCall?.state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)
                ) {
                    activeCall
                } else {
                    null
                }
            }

            // Two calls exist when at least two live calls are listed, when the given call differs
            // from activeCall, or, with no call given, when the search found one. Example: list [A
            // ACTIVE, B RINGING] with call = B finds A and counts 2, so B becomes waiting.
            val alreadyHasCallWaiting = activeCalls.size >= 2 ||
                ((call != null && activeCall != null && call != activeCall) ||
                (call == null && waitingOrNewCall != null))

            // Not a second call: nothing to mark as waiting and no ring
            if (waitingOrNewCall == null || !alreadyHasCallWaiting) return

            // A talking call in front means nothing is shown as held.
            if (waitingOrNewCall.state == Call.STATE_ACTIVE || activeCall?.state == Call.STATE_ACTIVE) {
                _isHeld.value = false
            }

            // With no Call given, an earlier waitingCall is kept.
            if (call != null) {
                waitingCall = call
            }
            // Number fallback chain: the raw argument when it has digits; else the call's handle
            // or gateway original address with non-digits removed; else the raw argument again.
            // When that is blank or "Unknown", the number already in the waiting flow is kept.
            // Example: phone "Unknown" cleans to blank, and a handle tel:+15550100 then gives
            // "+15550100".
            val clean = phone.replace(Regex("[^\\d+]"), "")
            var cleanPhone = phone
            if (clean.isBlank() || clean == "Unknown") {
                val handle = call?.details?.handle ?: call?.details?.gatewayInfo?.originalAddress
                cleanPhone = handle?.schemeSpecificPart?.replace(Regex("[^\\d+]"), "") ?: ""
                if (cleanPhone.isBlank()) {
                    cleanPhone = phone
                }
            }
            if (cleanPhone.isBlank() || cleanPhone == "Unknown") {
                cleanPhone = _waitingCallerPhone.value
            }

            val cleanKey = cleanPhone.replace(Regex("[^\\d+]"), "")

            // A placeholder or number-like name triggers a lookup: the fast cache by cleaned key,
            // then by phone, then a synchronous phonebook query on the calling thread while lock
            // is held. A lookup that is empty, a placeholder or the number itself falls back to
            // the formatted number, or to "Unknown Caller" when there is no number. A vetted name
            // that comes back empty falls back the same way.
            val resolvedName = if (
                name.isBlank() ||
                name.equals("Unknown", ignoreCase = true) ||
                name.equals("Unknown Caller", ignoreCase = true) ||
                name.equals("Unknown Number", ignoreCase = true) ||
                name.equals("Private Number", ignoreCase = true) ||
                name.equals("Calling…", ignoreCase = true) ||
                name.equals("Incoming Call", ignoreCase = true) ||
                name.equals("Outgoing Call", ignoreCase = true) ||
                PhoneNumberNormalizer.isSameNumber(name, cleanKey)
            ) {
                val fastName = if (cleanKey.isNotBlank() && cleanKey != "Unknown") {
                    FastCacheManager.getFastName(cleanKey)
                        ?: FastCacheManager.getFastName(cleanPhone)
                        ?: appContext?.let { FastCacheManager.queryPhonebookSync(it, cleanKey) }
                } else {
                    null
                }
                if (fastName.isNullOrBlank() ||
                    fastName.equals("Unknown", ignoreCase = true) ||
                    fastName.equals("Unknown Caller", ignoreCase = true) ||
                    fastName.equals("Unknown Number", ignoreCase = true) ||
                    fastName.equals("Private Number", ignoreCase = true) ||
                    PhoneNumberNormalizer.isSameNumber(fastName, cleanKey)
                ) {
                    if (cleanKey.isNotBlank() && cleanKey != "Unknown") {
                        PhoneNumberNormalizer.formatDisplay(cleanKey)
                    } else {
                        "Unknown Caller"
                    }
                } else {
                    vettedNameFor(fastName, cleanPhone).ifBlank {
                        if (cleanKey.isNotBlank() && cleanKey != "Unknown") {
                            PhoneNumberNormalizer.formatDisplay(cleanKey)
                        } else {
                            "Unknown Caller"
                        }
                    }
                }
            } else {
                vettedNameFor(name, cleanPhone).ifBlank {
                    if (cleanKey.isNotBlank() && cleanKey != "Unknown") {
                        PhoneNumberNormalizer.formatDisplay(cleanKey)
                    } else {
                        "Unknown Caller"
                    }
                }
            }
            // Without a usable number, the current waiting number is kept and only the name is
            // replaced, keeping the pair consistent through NameNumberPairing.
            if (cleanPhone.isNotBlank() && cleanPhone != "Unknown") {
                NameNumberPairing.publish(_waitingCallerPhone, _waitingCallerName, cleanPhone, resolvedName)
            } else {
                val currentPhone = _waitingCallerPhone.value
                NameNumberPairing.publish(_waitingCallerPhone, _waitingCallerName, currentPhone, resolvedName)
            }
            _waitingSimSlot.value = simSlot
            _waitingIsSpam.value = isSpam
            // The live count is refreshed after waitingCall changes, so a waiting call not yet in
            // the list still counts.
            _hasCallWaiting.value = true
            refreshLiveCallCount()
        }
        ringForTheWaitingCall()
    }
  /**
   * Starts the ring for the other call only when the effective waiting call is RINGING. The ringer
   * mode is read from AudioManager, with a missing AudioManager counting as normal, and
   * IncomingCallRingPolicy decides. Returns whether IncomingCallRinger started, and false on any
   * skip or error.
   */
  fun ringForTheWaitingCall(context: Context? = null): Boolean {
        try {
            val waiting = getEffectiveWaitingCall() ?: return false
            if (waiting.state != Call.STATE_RINGING) return false
            val ctx = context?.applicationContext ?: appContext ?: return false
            val ringerMode = (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                ?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
            if (!IncomingCallRingPolicy.shouldRingAnotherCall(
                    ringerMode == AudioManager.RINGER_MODE_NORMAL,
                    true,
                )
            ) return false
            return IncomingCallRinger.startForAnotherCall(ctx, waitingCallerPhone.value)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring for the waiting call could not be given", e)
            return false
        }
    }
  /**
   * Prefers the explicit waitingCall; otherwise returns the first live listed call that is not
   * activeCall by identity. A held call can therefore count too: with A HOLDING and B ACTIVE as
   * activeCall, A is returned.
   */
  fun getEffectiveWaitingCall(): Call? {
        return waitingCall ?: _callsList.value.firstOrNull { call ->
            call !== activeCall && call.state !in listOf(
                Call.STATE_DISCONNECTED,
                Call.STATE_DISCONNECTING,
            )
        }
    }
  /**
   * Resets waiting state under lock. Afterwards, unless suppressed, audio is reaffirmed when the
   * front call is not ACTIVE, which may resume a held front call. Callers pass true when the front
   * call is already ACTIVE.
   */
  fun clearCallWaiting(suppressAudioReaffirm: Boolean = false) {
        synchronized(lock) {
            waitingCall = null
            NameNumberPairing.clear(_waitingCallerPhone, _waitingCallerName)
            _waitingSimSlot.value = 1
            _waitingIsSpam.value = false
            _hasCallWaiting.value = false
            refreshLiveCallCount()
        }
        if (!suppressAudioReaffirm && activeCall?.state != Call.STATE_ACTIVE) {
            ensureActiveCallUnmutedAndConnected()
        }
    }
  /**
   * Holds the front call if it is ACTIVE, marking it held even if hold() fails, then answers the
   * waiting call audio-only and makes it activeCall. The waiting number, name and slot are read
   * before clearCallWaiting wipes them. updateActiveCaller then publishes them with now as the
   * start time, which also starts the timer. The ring stops only if no other call is ringing.
   */
  fun holdActiveAndAnswerWaiting() {
        synchronized(lock) {
            val waiting = getEffectiveWaitingCall() ?: return
            val staleActiveCall = activeCall
            try {
                if (staleActiveCall != null && staleActiveCall.state == Call.STATE_ACTIVE) {
                    try { staleActiveCall.hold() } catch (e: Exception) {
                        SafeLog.w(TAG, "Something in this part did not work", e)
                    }
                    _isHeld.value = true
                }
                waiting.answer(VideoProfile.STATE_AUDIO_ONLY)
                activeCall = waiting

                val waitingPhone = _waitingCallerPhone.value
                val waitingName = _waitingCallerName.value
                val waitingSim = _waitingSimSlot.value

                // activeCall is now the answered call; if it does not yet report ACTIVE, this also
                // runs audio reaffirmation.
                clearCallWaiting()
                _callStartTime.value = 0L
                updateActiveCaller(waitingPhone, waitingName, false, waitingSim, System.currentTimeMillis())
                stopTheRingFor(waiting)
                checkConferenceState()
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to hold active and answer waiting", e)
            }
        }
    }
  /**
   * Disconnects the front call and every other listed call except the waiting one before answering
   * it, so the answered call is the only one left and nothing stays held.
   */
  fun endActiveAndAnswerWaiting() {
        synchronized(lock) {
            val waiting = getEffectiveWaitingCall() ?: return
            val staleActiveCall = activeCall
            try {
                try { staleActiveCall?.disconnect() } catch (e: Exception) {
                    SafeLog.w(TAG, "Something in this part did not work", e)
                }
                _callsList.value.forEach { otherCall ->
                    if (otherCall != waiting && otherCall.state != Call.STATE_DISCONNECTED) {
                        try { otherCall.disconnect() } catch (e: Exception) {
                            SafeLog.w(TAG, "Something in this part did not work", e)
                        }
                    }
                }
                waiting.answer(VideoProfile.STATE_AUDIO_ONLY)
                activeCall = waiting
                _isHeld.value = false

                val waitingPhone = _waitingCallerPhone.value
                val waitingName = _waitingCallerName.value
                val waitingSim = _waitingSimSlot.value

                clearCallWaiting()
                _callStartTime.value = 0L
                updateActiveCaller(waitingPhone, waitingName, false, waitingSim, System.currentTimeMillis())
                stopTheRingFor(waiting)
                checkConferenceState()
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to end active and answer waiting", e)
            }
        }
    }
  /**
   * Answers the waiting call first and publishes it as the front caller, then asks the old front
   * call to merge. It uses mergeConference when the old call has CAPABILITY_MERGE_CONFERENCE,
   * otherwise conference(waiting). If that throws, the same request is tried from the waiting
   * call's side.
   */
  fun mergeActiveAndWaiting() {
        synchronized(lock) {
            val waiting = getEffectiveWaitingCall() ?: return
            val staleActiveCall = activeCall
            try {
                waiting.answer(VideoProfile.STATE_AUDIO_ONLY)
                activeCall = waiting

                val waitingPhone = _waitingCallerPhone.value
                val waitingName = _waitingCallerName.value
                val waitingSim = _waitingSimSlot.value

                clearCallWaiting()
                updateActiveCaller(waitingPhone, waitingName, false, waitingSim, System.currentTimeMillis())
                stopTheRingFor(waiting)

                if (staleActiveCall != null) {
                    try {
                        if (staleActiveCall.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                            staleActiveCall.mergeConference()
                        } else {
                            staleActiveCall.conference(waiting)
                        }
                    } catch (e: Exception) {
                        try {
                            if (waiting.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                                waiting.mergeConference()
                            } else {
                                waiting.conference(staleActiveCall)
                            }
                        } catch (ex2: Exception) {
                            SafeLog.w(TAG, "Something in this part did not work", ex2)
                        }
                    }
                }
                checkConferenceState()
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to merge active and waiting", e)
            }
        }
    }
  /**
   * On API 30+ the call is rejected with REJECT_REASON_DECLINED, falling back to the deprecated
   * reject(false, null) and then to disconnect(); older versions start at the deprecated reject.
   * Waiting state is cleared even when there was no call, and audio reaffirmation is skipped when
   * the front call is ACTIVE.
   */
  fun rejectWaitingCall() {
        synchronized(lock) {
            val waiting = getEffectiveWaitingCall()
            if (waiting != null) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        try {
                            waiting.reject(Call.REJECT_REASON_DECLINED)
                        } catch (e: Exception) {
                            try {
                                @Suppress("DEPRECATION") waiting.reject(false, null)
                            } catch (ex2: Exception) {
                                waiting.disconnect()
                            }
                        }
                    } else {
                        try {
                            @Suppress("DEPRECATION") waiting.reject(false, null)
                        } catch (e: Exception) {
                            waiting.disconnect()
                        }
                    }
                } catch (e: Exception) {
                    try { waiting.disconnect() } catch (ex: Exception) {
                        SafeLog.w(TAG, "Something in this part did not work", ex)
                    }
                }
            }
            clearCallWaiting(activeCall?.state == Call.STATE_ACTIVE)
            // The identity check in stopTheRingFor ignores the rejected call, which may still
            // report RINGING. With null, any ringing call keeps the ringer on.
            stopTheRingFor(waiting)
        }
    }
  /**
   * Under lock, resets per-call flags, the timer and held state, decides the direction, and picks
   * the first name to show for initialPhone. Meant to run before the new call's details arrive;
   * updateActiveCaller refines them later.
   */
  fun prepareNewCallSession(outgoing: Boolean = false, initialPhone: String = "") {
        synchronized(lock) {
            userExplicitlyMuted = false
            autoLoudspeakerHandledForCall = false
            _isTouchLocked.value = false
            durationTickerJob?.cancel()
            durationTickerJob = null
            _callStartTime.value = 0L
            _callDurationSeconds.value = 0
            _isCallConnected.value = false
            _isHeld.value = false

            var effectiveOutgoing = outgoing
            // A RINGING front call, or on API 29+ a call whose direction is incoming, is treated
            // as incoming whatever outgoing says.
            if (activeCall?.state == Call.STATE_RINGING) {
                effectiveOutgoing = false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val direction = activeCall?.details?.callDirection
                if (direction == Call.Details.DIRECTION_INCOMING) {
                    effectiveOutgoing = false
                }
            }
            _isOutgoing.value = effectiveOutgoing

            val currentCachedPhone = _activeCallerPhone.value
            val cleanInitialPhone = initialPhone.replace(Regex("[^\\d+]"), "")

            val isSamePhone = currentCachedPhone.isNotBlank() && initialPhone.isNotBlank() &&
                PhoneNumberNormalizer.isSameNumber(currentCachedPhone, initialPhone)

            // A different number drops the old name and the saved record, so nothing from the
            // previous caller shows. The raw initialPhone is then published as it is.
            if (!isSamePhone) {
                _activeCallerName.value = ""
                _activeCallerPhone.value = ""
                clearPersistedCallState()
            }
            _activeCallerPhone.value = initialPhone

            // True when the same number already has a real name: not blank, not one of the
            // placeholder texts, and not the number itself.
            val cachedName = if (isSamePhone) {
                !_activeCallerName.value.isNullOrBlank() &&
                    !_activeCallerName.value.equals("Unknown", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Unknown Caller", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Unknown Number", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Calling…", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Outgoing Call", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Incoming Call", ignoreCase = true) &&
                    !_activeCallerName.value.equals("Private Number", ignoreCase = true) &&
                    !PhoneNumberNormalizer.isSameNumber(_activeCallerName.value, cleanInitialPhone)
            } else {
                false
            }

            val bestName = if (cleanInitialPhone.isNotBlank() && cleanInitialPhone != "Unknown") {
                FastCacheManager.getFastName(cleanInitialPhone)
                    ?: FastCacheManager.getFastName(initialPhone)
            } else {
                null
            }

            val finalCachedName = if (cachedName) vettedNameFor(_activeCallerName.value, cleanInitialPhone) else ""
            val fastBestName = if (!bestName.isNullOrBlank() &&
                !bestName.equals("Unknown", ignoreCase = true) &&
                !bestName.equals("Calling…", ignoreCase = true)) {
                vettedNameFor(bestName, cleanInitialPhone)
            } else {
                ""
            }

            // Priority: the kept name, then the fast-cache name, then "Calling…" for outgoing
            // calls, then the formatted cleaned number, then the formatted raw number, then
            // "Unknown Caller". Example: an outgoing call to an uncached number shows "Calling…",
            // while the same number calling in shows the formatted number.
            _activeCallerName.value = when {
                finalCachedName.isNotBlank() -> finalCachedName
                fastBestName.isNotBlank() -> fastBestName
                effectiveOutgoing -> "Calling…"
                cleanInitialPhone.isNotBlank() && cleanInitialPhone != "Unknown" -> PhoneNumberNormalizer.formatDisplay(cleanInitialPhone)
                initialPhone.isNotBlank() && initialPhone != "Unknown" -> PhoneNumberNormalizer.formatDisplay(initialPhone)
                else -> "Unknown Caller"
            }
            // The session counts as active even before any Call is attached.
            _isCallActive.value = true
        }
    }
  /**
   * Publishes the front caller's number, name, direction, slot and connect state, and saves them.
   * The published number is always the phone argument; the routed or primed number only feeds the
   * name lookup.
   */
  fun updateActiveCaller(phone: String, name: String, outgoing: Boolean, simSlot: Int = 1, startTime: Long = 0, subscriptionId: Int = NO_CALL) {
        val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
        val routedPhone = if (subscriptionId != NO_CALL) incomingCallFor(subscriptionId)?.phone.orEmpty() else ""
        // Lookup number: phone when it has digits; otherwise the number routed for subscriptionId;
        // otherwise, when no subscription was given, the primed number, else phone. Example: phone
        // "" with subscription 2 routed to "+4912345" looks up "+4912345".
        val teleComPhone = if (cleanPhone.isBlank() || cleanPhone == "Unknown") {
            if (routedPhone.isBlank() || routedPhone == "Unknown") {
                if (subscriptionId == NO_CALL) _primedIncomingPhone.value.ifBlank { phone } else phone
            } else {
                routedPhone
            }
        } else {
            phone
        }
        val cleanKey = teleComPhone.replace(Regex("[^\\d+]"), "")

        // The shown name is reused only for the same number, and only when it is a real name.
        val samePhone = _activeCallerPhone.value.isNotBlank() &&
            PhoneNumberNormalizer.isSameNumber(_activeCallerPhone.value, phone)
        val hasCachedName = samePhone &&
            _activeCallerName.value.isNotBlank() &&
            !_activeCallerName.value.equals("Unknown", ignoreCase = true) &&
            !_activeCallerName.value.equals("Unknown Caller", ignoreCase = true) &&
            !_activeCallerName.value.equals("Unknown Number", ignoreCase = true) &&
            !_activeCallerName.value.equals("Calling…", ignoreCase = true) &&
            !_activeCallerName.value.equals("Outgoing Call", ignoreCase = true) &&
            !_activeCallerName.value.equals("Incoming Call", ignoreCase = true) &&
            !_activeCallerName.value.equals("Private Number", ignoreCase = true) &&
            !PhoneNumberNormalizer.isSameNumber(_activeCallerName.value, cleanKey)

        val incomingName = if (name.isNotBlank() &&
            !name.equals("Unknown", ignoreCase = true) &&
            !name.equals("Unknown Caller", ignoreCase = true) &&
            !name.equals("Unknown Number", ignoreCase = true) &&
            !name.equals("Calling…", ignoreCase = true) &&
            !name.equals("Outgoing Call", ignoreCase = true) &&
            !name.equals("Incoming Call", ignoreCase = true) &&
            !name.equals("Private Number", ignoreCase = true) &&
            !PhoneNumberNormalizer.isSameNumber(name, cleanKey)) {
            vettedNameFor(name, cleanKey)
        } else {
            ""
        }

        val cachedName = if (hasCachedName) vettedNameFor(_activeCallerName.value, cleanKey) else ""

        var nameNeedsLookup = false
        // Name priority: the given name if it is real, then the kept name. With no usable key: the
        // given name unless it is an Unknown variant, else the formatted phone or "Unknown
        // Caller". With a key: the fast-cache name, and failing that the formatted key plus a
        // background phonebook lookup.
        val resolvedName = if (incomingName.isNotBlank()) {
            incomingName
        } else if (cachedName.isNotBlank()) {
            cachedName
        } else if (cleanKey.isBlank() || cleanKey == "Unknown") {
            if (name.isNotBlank() &&
                !name.equals("Unknown", ignoreCase = true) &&
                !name.equals("Unknown Caller", ignoreCase = true) &&
                !name.equals("Unknown Number", ignoreCase = true)
            ) {
                vettedNameFor(name, cleanKey).ifBlank {
                    if (phone.isNotBlank() && phone != "Unknown") {
                        PhoneNumberNormalizer.formatDisplay(phone)
                    } else {
                        "Unknown Caller"
                    }
                }
            } else {
                if (phone.isNotBlank() && phone != "Unknown") {
                    PhoneNumberNormalizer.formatDisplay(phone)
                } else {
                    "Unknown Caller"
                }
            }
        } else {
            val fastName = FastCacheManager.getFastName(cleanKey) ?: FastCacheManager.getFastName(phone)
            val vetted = if (fastName.isNullOrBlank()) "" else vettedNameFor(fastName, cleanKey)
            if (vetted.isNotBlank()) {
                vetted
            } else {
                nameNeedsLookup = true
                PhoneNumberNormalizer.formatDisplay(cleanKey)
            }
        }

        NameNumberPairing.publish(_activeCallerPhone, _activeCallerName, phone, resolvedName)

        // Same direction override as prepareNewCallSession: a RINGING front call, or on API 29+ an
        // incoming one, is never shown as outgoing.
        _isOutgoing.value = if (activeCall?.state == Call.STATE_RINGING) {
            false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activeCall?.details?.callDirection == Call.Details.DIRECTION_INCOMING) {
            false
        } else {
            outgoing
        }
        _activeSimSlot.value = simSlot

        // A positive start time connects the call. markCallConnected keeps an earlier start if the
        // call is already connected, so a repeat call with 5,000 after a connect at 1,000 keeps
        // 1,000. Zero resets the timer and stops the ticker.
        if (startTime > 0) {
            markCallConnected(startTime)
        } else {
            resetCallTimer()
        }
        // Saved after markCallConnected, so the record holds the final start time and connected
        // flag. A blank phone is not saved.
        if (phone.isNotBlank()) {
            persistCallState(phone, resolvedName, outgoing, simSlot, _callStartTime.value, _isCallConnected.value)
        }

        // The lookup starts last, so its result, published later, finds this session's state
        // already in place.
        if (nameNeedsLookup) {
            resolveNameOffTheTap(teleComPhone, cleanKey)
        }
    }
  /**
   * Runs the duration ticker, the delayed audio reaffirmation and the background name lookups.
   * SupervisorJob keeps one failure from cancelling the rest.
   */
  private val managerScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Numbers already queried in the background. Nothing here removes entries, so each number is
   * looked up at most once per process.
   */
  private val backgroundNameLookups = ConcurrentHashMap.newKeySet<String>()
  /**
   * Queries the phonebook on IO for the cleaned number, or the raw one when cleaning left nothing,
   * and publishes a found name. A number already in backgroundNameLookups is skipped.
   */
  private fun resolveNameOffTheTap(phone: String, cleanPhone: String) {
        val ctx = appContext ?: return
        val number = cleanPhone.ifBlank { phone }
        if (number.isBlank() || !backgroundNameLookups.add(number)) return
        managerScope.launch(Dispatchers.IO) {
            try {
                FastCacheManager.queryPhonebookSync(ctx, number)?.let { found ->
                    publishResolvedName(phone, cleanPhone, found)
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The saved name could not be found in the background: ${e.message}")
            }
        }
    }
  /**
   * Caches the vetted name even if the call has ended. It then updates the screen only when the
   * live caller is still the same number and the shown name is not already a real name; in that
   * case it also saves the record and redraws the notification.
   */
  private fun publishResolvedName(phone: String, cleanPhone: String, name: String) {
        val resolved = name.trim()
        if (resolved.isBlank()) return
        val cleanName = vettedNameFor(resolved, phone)
        if (cleanName.isBlank()) return
        try {
            FastCacheManager.putFastName(cleanPhone, cleanName)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The name could not be remembered: ${e.message}")
        }
        val liveNumber = _activeCallerPhone.value
        if (liveNumber.isBlank() || !PhoneNumberNormalizer.isSameNumber(liveNumber, phone)) return
        if (_activeCallerName.value.isANameOnTheScreen(cleanPhone)) return
        _activeCallerName.value = cleanName
        persistCallState(
            liveNumber,
            cleanName,
            _isOutgoing.value,
            _activeSimSlot.value,
            _callStartTime.value,
            _isCallConnected.value,
        )
        val ctx = appContext ?: return
        try {
            CallNotificationManager.showOngoingCallNotification(
                ctx,
                liveNumber,
                cleanName,
                _isOutgoing.value,
                _activeSimSlot.value,
                _callStartTime.value,
                _isMuted.value,
                _isSpeaker.value,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The call notice could not be refreshed: ${e.message}")
        }
    }
  /**
   * Blank text and the two direction placeholders never count as a name. Anything else is judged
   * by FastCacheManager.isValidCachedName for this number.
   */
  private fun String?.isANameOnTheScreen(cleanPhone: String): Boolean {
        if (this.isNullOrBlank()) return false
        if (equals("Outgoing Call", ignoreCase = true)) return false
        if (equals("Incoming Call", ignoreCase = true)) return false
        return FastCacheManager.isValidCachedName(this, cleanPhone)
    }
  /**
   * Starts the timer on the first connect of a session, meaning a start time of 0 or connected
   * false. A repeat call while connected leaves the start, ticker and record alone, so duplicate
   * state events do not reset the duration. Auto-loudspeaker is tried on every call, outside lock;
   * its own flag prevents a second switch.
   */
  fun markCallConnected(startTime: Long = System.currentTimeMillis()) {
        stopOutgoingRingbackTone()
        synchronized(lock) {
        val freshConnect = _callStartTime.value == 0L || !_isCallConnected.value
        if (freshConnect) {
            _callStartTime.value = startTime
            _isCallConnected.value = true
            // Marked answered here already, so the flag is true during a connected call;
            // clearActiveCaller writes the final value.
            _lastCompletedCallWasAnswered.value = true
            _callDurationSeconds.value = 0
            durationTickerJob?.cancel()
            // The old ticker is cancelled first, so only one ticker ever updates the seconds.
            durationTickerJob = managerScope.launch { runDurationTicker() }
            persistCallState(
                _activeCallerPhone.value,
                _activeCallerName.value,
                _isOutgoing.value,
                _activeSimSlot.value,
                startTime,
                true,
            )
        }
        }
        applyAutoLoudspeakerForCurrentCall()
    }

  // Call duration
  private val _callStartTime = MutableStateFlow(0L)
  val callStartTime: StateFlow<Long> = _callStartTime.asStateFlow()
  private val _callDurationSeconds = MutableStateFlow(0)
  val callDurationSeconds: StateFlow<Int> = _callDurationSeconds.asStateFlow()
  private val _isCallConnected = MutableStateFlow(false)
  val isCallConnected: StateFlow<Boolean> = _isCallConnected.asStateFlow()
  /**
   * The single ticker coroutine; every path that resets the timer cancels it and sets it to null.
   */
  private var durationTickerJob: Job? = null
  private val _isOutgoing = MutableStateFlow(false)
  val isOutgoing: StateFlow<Boolean> = _isOutgoing.asStateFlow()
  private val _activeSimSlot = MutableStateFlow(1)
  val activeSimSlot: StateFlow<Int> = _activeSimSlot.asStateFlow()

  // Snapshot of the last finished call
  private val _lastCompletedCallDuration = MutableStateFlow(0)
  val lastCompletedCallDuration: StateFlow<Int> = _lastCompletedCallDuration.asStateFlow()
  private val _lastCompletedCallPhone = MutableStateFlow("")
  val lastCompletedCallPhone: StateFlow<String> = _lastCompletedCallPhone.asStateFlow()
  private val _lastCompletedCallName = MutableStateFlow("")
  val lastCompletedCallName: StateFlow<String> = _lastCompletedCallName.asStateFlow()
  private val _lastCompletedCallWasAnswered = MutableStateFlow(false)
  val lastCompletedCallWasAnswered: StateFlow<Boolean> = _lastCompletedCallWasAnswered.asStateFlow()
  private val _lastCompletedCallSimSlot = MutableStateFlow(1)
  val lastCompletedCallSimSlot: StateFlow<Int> = _lastCompletedCallSimSlot.asStateFlow()
  private val _lastCompletedCallType = MutableStateFlow("INCOMING")
  val lastCompletedCallType: StateFlow<String> = _lastCompletedCallType.asStateFlow()
  /**
   * Each second it recomputes elapsed time from the wall clock rather than counting ticks, so a
   * late tick does not cause drift: start 12:00:00.000 and now 12:01:05.400 give 65. A start of 0
   * leaves the last value in place. It loops until the job is cancelled at delay.
   */
  private suspend fun runDurationTicker() {
        while (true) {
            delay(1000L)
            val start = _callStartTime.value
            if (start > 0L) {
                val elapsed = ((System.currentTimeMillis() - start) / 1000).toInt()
                _callDurationSeconds.value = elapsed
            }
        }
    }
  /** Zeroes the call timer, marks the call not connected and stops the duration ticker. */
  private fun resetCallTimer() {
        _callStartTime.value = 0L
        _callDurationSeconds.value = 0
        _isCallConnected.value = false
        durationTickerJob?.cancel()
        durationTickerJob = null
  }
  /**
   * Empty until connected. Example: 125 seconds gives "02:05". Minutes are not wrapped into hours, so 3,700 seconds
   * gives "61:40". Locale.US keeps ASCII digits.
   */
  fun getFormattedDuration(): String {
        if (!_isCallConnected.value) return ""
        val totalSec = _callDurationSeconds.value
        val mins = totalSec / 60
        val secs = totalSec % 60
        return "%02d:%02d".format(Locale.US, mins, secs)
    }
  @Volatile private var lastCallCompletionTimestamp: Long = 0L
  /**
   * On API 26+ this releases only the request stored by the last reaffirmation; older versions
   * abandon focus held with a null listener.
   */
  private fun abandonCallAudioFocus() {
        try {
            val ctx = appContext ?: return
            val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                callAudioFocusRequest?.let {
                    audioManager.abandonAudioFocusRequest(it)
                    callAudioFocusRequest = null
                }
            } else {
                audioManager.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The sound for the call could not be let go of", e)
        }
    }
  /**
   * Ends the front caller's session. It snapshots how the call went into the lastCompleted flows,
   * then resets the front caller, timer, direction, slot, audio focus and saved record.
   */
  fun clearActiveCaller() {
        // Stop the outgoing ringback tone
        stopOutgoingRingbackTone()
        synchronized(lock) {
        // Snapshot how the ending call went before wiping any of it: how long it ran,
        // who it was, and whether it was ever answered.
        if (_callDurationSeconds.value > 0 || _isCallConnected.value || _activeCallerPhone.value.isNotBlank()) {
            _lastCompletedCallDuration.value = _callDurationSeconds.value
            NameNumberPairing.publish(
                _lastCompletedCallPhone,
                _lastCompletedCallName,
                _activeCallerPhone.value,
                _activeCallerName.value
            )
            _lastCompletedCallWasAnswered.value = _isCallConnected.value || _callDurationSeconds.value > 0
            _lastCompletedCallSimSlot.value = _activeSimSlot.value
            _lastCompletedCallType.value = if (_isOutgoing.value) "OUTGOING" else "INCOMING"
        }
        activeCall = null
        _isCallActive.value = false
        abandonCallAudioFocus()
        // Clear cached state
        NameNumberPairing.clear(_activeCallerPhone, _activeCallerName)
        _callStartTime.value = 0L
        _callDurationSeconds.value = 0
        _isCallConnected.value = false
        _isOutgoing.value = false
        _activeSimSlot.value = 1
        // Stop duration ticker
        durationTickerJob?.cancel()
        durationTickerJob = null
        // Read through isCallRecentlyEnded and getLastCallCompletionTimestamp.
        lastCallCompletionTimestamp = System.currentTimeMillis()
        refreshLiveCallCount()
        clearPersistedCallState()
        }

    }
  fun getLastCallCompletionTimestamp(): Long = lastCallCompletionTimestamp
  /**
   * Example: a call that ended 3,000 ms ago gives true with the default 4,000 ms. Before any call
   * has ended the timestamp is 0, so the difference is the whole wall-clock time and the result is
   * false for any ordinary withinMs.
   */
  fun isCallRecentlyEnded(withinMs: Long = 4000L): Boolean {
        return System.currentTimeMillis() - lastCallCompletionTimestamp < withinMs
    }
  /**
   * Starts an outgoing call. It resolves a display name, holds a talking front call, publishes the
   * new caller, and shows the notification and call screen. It then places the call by the first
   * route that applies. Any exception on that path ends with the dialer opening with the raw
   * number.
   */
  fun placeOutgoingCall(context: Context, phone: String, simSlot: Int? = null, fallbackContactName: String? = null) {
        try {
            val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
            if (cleanPhone.isBlank()) return

            val hasCallPermission = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CALL_PHONE
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // The slot must be 1 or 2; null, 0 or 3 become 1.
            val targetSlot = if (simSlot != null && simSlot in 1..2) simSlot else 1

            // Name chain: the fast cache by cleaned number, then by raw number, then
            // fallbackContactName unless it is a placeholder.
            var nameToDisplay = FastCacheManager.getFastName(cleanPhone) ?: FastCacheManager.getFastName(phone)
            if (nameToDisplay.isNullOrBlank() || nameToDisplay.equals("Unknown", ignoreCase = true)) {
                if (!fallbackContactName.isNullOrBlank() &&
                    !fallbackContactName.equals("Unknown", ignoreCase = true) &&
                    !fallbackContactName.equals("Calling…", ignoreCase = true) &&
                    !fallbackContactName.equals("Outgoing Call", ignoreCase = true)) {
                    nameToDisplay = fallbackContactName.trim()
                }
            }
            // A real name is stored in the fast cache for next time. Otherwise special or
            // toll-free numbers get their service label, or "Calling…" when there is none, and any
            // other number gets its formatted form.
            nameToDisplay = when {
                !nameToDisplay.isNullOrBlank() &&
                    !nameToDisplay.equals("Unknown", ignoreCase = true) &&
                    !nameToDisplay.equals("Unknown Caller", ignoreCase = true) &&
                    !PhoneNumberNormalizer.isSameNumber(nameToDisplay, cleanPhone) -> {
                    FastCacheManager.putFastName(cleanPhone, nameToDisplay)
                    nameToDisplay
                }
                PhoneNumberNormalizer.isSpecialOrTollFree(cleanPhone) -> {
                    PhoneNumberNormalizer.getSpecialServiceLabel(cleanPhone) ?: "Calling…"
                }
                else -> PhoneNumberNormalizer.formatDisplay(cleanPhone)
            }

            // Put the current call on hold before the new call is placed.
            val staleActiveCall = activeCall
            // A talking call is put on hold and marked held. A failure is logged and dialing goes
            // on.
            if (staleActiveCall != null && staleActiveCall.state == Call.STATE_ACTIVE) {
                try {
                    staleActiveCall.hold()
                    // Update StateFlow to track the held call
                    _isHeld.value = true
                } catch (e: Exception) {
                    SafeLog.w(TAG, "Defensive hold on prior call before placing 2nd call: ${e.message}")
                }
            }

            isDialingSecondCall = true
            pendingOutgoingPhone = cleanPhone
            pendingOutgoingTimestamp = System.currentTimeMillis()

            // No start time is passed, so the timer stays reset until the call connects.
            updateActiveCaller(cleanPhone, nameToDisplay, true, targetSlot)
            _isCallActive.value = true

            val uri = Uri.fromParts("tel", cleanPhone, null)
            val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            // Telecom is used directly only when this app is the default dialer.
            val usePlatformTelecom = telecom != null && telecom.defaultDialerPackage == context.packageName
            try {
                CallNotificationManager.showOngoingCallNotification(
                    context.applicationContext,
                    cleanPhone,
                    nameToDisplay,
                    true,
                    targetSlot,
                    0L,
                    _isMuted.value,
                    _isSpeaker.value,
                )
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }

            try {
                // The stored caller and its reviews decide the risk, as they do for an incoming call.
                val (storedCaller, comments) = storedCallerAndComments(context, cleanPhone)
                val spamReport = SpamDetectionEngine.analyzeCaller(cleanPhone, storedCaller, comments)
                val callIntent = Intent(context, CallActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("caller_phone", cleanPhone)
                    putExtra("caller_name", nameToDisplay)
                    // The spam flag for the screen is true only for the SCAM or SPAM risk levels.
                    putExtra("caller_is_spam", spamReport.riskLevel == SpamDetectionEngine.RiskLevel.SCAM || spamReport.riskLevel == SpamDetectionEngine.RiskLevel.SPAM)
                    putExtra("call_type", "OUTGOING")
                    putExtra("sim_slot", targetSlot)
                    putExtra("simSlot", targetSlot)
                }
                context.startActivity(callIntent)
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to start CallActivity for outgoing", e)
            }

            // Default-dialer path. placeCall is not wrapped here, so a throw goes to the outer
            // catch and the dialer fallback.
            if (usePlatformTelecom) {
                val outBundle = Bundle()
                outBundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false)
                outBundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, false)
                // The account handle for the slot is attached only when SimManagerHelper finds
                // one; otherwise the platform chooses the account.
                if (targetSlot in 1..2) {
                    val phoneAccountHandle = SimManagerHelper.getPhoneAccountHandleForSimSlot(context, targetSlot)
                    if (phoneAccountHandle != null) {
                        outBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
                    }
                }
                telecom?.placeCall(uri, outBundle)
                startOutgoingRingbackTone()
                return
            }

            // Without CALL_PHONE, the dialer opens with the number filled in and the user must
            // press call.
            if (!hasCallPermission) {
                val dialIntent = Intent(Intent.ACTION_DIAL, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(dialIntent)
                return
            }

            var placed = false
            try {
                val outBundle = Bundle()
                outBundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false)
                outBundle.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, false)
                if (targetSlot in 1..2) {
                    val phoneAccountHandle = SimManagerHelper.getPhoneAccountHandleForSimSlot(context, targetSlot)
                    if (phoneAccountHandle != null) {
                        outBundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle)
                    }
                }
                if (telecom != null) {
                    telecom.placeCall(uri, outBundle)
                    placed = true
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The phone would not place the call itself", e)
            }

            // When placeCall was not reached or threw, ACTION_CALL is sent with the zero-based
            // slot under several extra keys; slot 2 becomes index 1.
            if (!placed) {
                val slotIndex = targetSlot - 1
                val intent = Intent(Intent.ACTION_CALL, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("simSlot", slotIndex)
                    putExtra("com.android.phone.extra.slot", slotIndex)
                    putExtra("subscription", slotIndex)
                    putExtra("phone_account_or_subid", slotIndex)
                }
                context.startActivity(intent)
            }
            startOutgoingRingbackTone()
        } catch (e: Exception) {
            SafeLog.e(TAG, "placeOutgoingCall primary path failed", e)
            // Last resort: the raw phone, URI-encoded, opened in the dialer.
            try {
                val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(dialIntent)
            } catch (e2: Exception) {
                SafeLog.e(TAG, "placeOutgoingCall dial fallback failed", e2)
            }
        }
    }
  /**
   * The caller row kept for [cleanPhone] (by its canonical key, else the number) and the reviews
   * left on it; none when the database cannot be read within a second.
   */
  private fun storedCallerAndComments(context: Context, cleanPhone: String): Pair<com.example.data.model.CallerEntity?, List<com.example.data.model.PhoneCommentEntity>> =
        try {
            kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                kotlinx.coroutines.withTimeoutOrNull(1_000L) {
                    val db = com.example.data.db.WhoCallerDatabase.getDatabase(context.applicationContext)
                    val key = com.example.data.model.ContactKeyRules.canonicalKey(cleanPhone).ifBlank { cleanPhone }
                    val caller = db.callerDao().getCallerByPhone(key) ?: db.callerDao().getCallerByPhone(cleanPhone)
                    caller to db.phoneCommentDao().getCommentsForPhoneList(cleanPhone, cleanPhone, cleanPhone.takeLast(10))
                }
            } ?: (null to emptyList())
        } catch (e: Exception) {
            SafeLog.w(TAG, "The stored caller could not be read", e)
            null to emptyList()
        }
  // InCallService bridge for toggle mute / audio route commands
  fun registerInCallService(service: InCallService) {
        inCallServiceRef = WeakReference(service)
        service.callAudioState?.let { updateAudioState(it) }
    }
  fun unregisterInCallService() {
        inCallServiceRef?.clear()
        inCallServiceRef = null
    }
  /**
   * No-op without a registered service. API 29+ passes FOREGROUND_SERVICE_TYPE_PHONE_CALL; any
   * Throwable is logged.
   */
  fun startForegroundServiceWithNotification(notificationId: Int, notification: Notification) {
        val service = inCallServiceRef?.get() ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                service.startForeground(notificationId, notification)
            }
        } catch (t: Throwable) {
            SafeLog.e(TAG, "Failed startForeground: ${t.message}")
        }
    }
  /**
   * With no service reference, the service is stopped by its component. Otherwise it leaves the
   * foreground and its notification is removed.
   */
  fun stopForegroundService() {
        val service = inCallServiceRef?.get()
        if (service == null) {
            // No live service reference: stop the service by its component instead.
            try {
                val ctx = appContext ?: return
                ctx.stopService(Intent(ctx, WhoCallerInCallService::class.java))
            } catch (t: Throwable) {
                SafeLog.e(TAG, "Failed to stop the call service: ${t.message}")
            }
            return
        }
        try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (t: Throwable) {
            SafeLog.e(TAG, "Failed stopForeground: ${t.message}")
        }
    }
  /**
   * Mirrors a platform audio state into the flows. A mute the user did not request is undone on
   * the service and AudioManager and shown as unmuted, so muting sticks only after toggleMute or
   * setMutedExplicit.
   */
  fun updateAudioState(audioState: CallAudioState?) {
        if (audioState == null) return
        
        // Anti-auto-mute protection: if Telecom engine resets mute to true automatically
        // but user hasn't explicitly muted it, we forcibly correct it back to false.
        if (audioState.isMuted && !userExplicitlyMuted) {
            SafeLog.w(TAG, "Detected rogue Telecom auto-mute while active call in progress! Forcing unmute...")
            inCallServiceRef?.get()?.let { service ->
                try { service.setMuted(false) } catch (e: Exception) { SafeLog.e(TAG, "Failed to clear rogue telecom mute on service", e) }
            }
            try {
                val audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                audioManager?.isMicrophoneMute = false
            } catch (e: Exception) {
                SafeLog.e(TAG, "Failed to clear rogue microphone mute on AudioManager", e)
            }
            _isMuted.value = false
        } else {
            _isMuted.value = audioState.isMuted
        }
        
        val routeMask = audioState.route
        val speakerOn = (routeMask and CallAudioState.ROUTE_SPEAKER) != 0
        _isSpeaker.value = speakerOn
        
        // Infix and binds tighter than !=, so each test checks one bit. Speaker wins over
        // Bluetooth, wired headset and earpiece: a mask with both speaker and Bluetooth bits gives
        // SPEAKER.
        val currentRouteType = when {
            routeMask and CallAudioState.ROUTE_SPEAKER != 0 -> AudioRouteType.SPEAKER
            routeMask and CallAudioState.ROUTE_BLUETOOTH != 0 -> AudioRouteType.BLUETOOTH
            routeMask and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> AudioRouteType.WIRED_HEADSET
            else -> AudioRouteType.EARPIECE
        }
        _currentRoute.value = currentRouteType
        
        // Routes are listed in a fixed order (earpiece, speaker, wired headset, Bluetooth), which
        // cycleAudioRoute steps through. An empty mask keeps the previous list.
        val supportedMask = audioState.supportedRouteMask
        val supportedList = mutableListOf<AudioRouteInfo>()
        
        if (supportedMask and CallAudioState.ROUTE_EARPIECE != 0) {
            supportedList.add(AudioRouteInfo(AudioRouteType.EARPIECE, "Phone Earpiece", currentRouteType == AudioRouteType.EARPIECE))
        }
        if (supportedMask and CallAudioState.ROUTE_SPEAKER != 0) {
            supportedList.add(AudioRouteInfo(AudioRouteType.SPEAKER, "Loudspeaker", currentRouteType == AudioRouteType.SPEAKER))
        }
        if (supportedMask and CallAudioState.ROUTE_WIRED_HEADSET != 0) {
            supportedList.add(AudioRouteInfo(AudioRouteType.WIRED_HEADSET, "Headphones", currentRouteType == AudioRouteType.WIRED_HEADSET))
        }
        if (supportedMask and CallAudioState.ROUTE_BLUETOOTH != 0) {
            supportedList.add(AudioRouteInfo(AudioRouteType.BLUETOOTH, "Bluetooth Headset", currentRouteType == AudioRouteType.BLUETOOTH))
        }
        
        if (supportedList.isNotEmpty()) {
            _supportedRoutes.value = supportedList
        }
    }
  /**
   * With an ACTIVE front call, one plain pass runs. Otherwise a resync pass runs now and a plain
   * pass runs 150 ms later. If the call is ACTIVE by then, the later pass only refreshes the
   * notification; otherwise it repeats the full reaffirmation.
   */
  fun ensureActiveCallUnmutedAndConnected() {
        val isPrimaryActive = activeCall?.state == Call.STATE_ACTIVE
        performUnmuteAndRouteReaffirmation(isReSync = !isPrimaryActive)
        if (!isPrimaryActive) {
            managerScope.launch {
                delay(150)
                performUnmuteAndRouteReaffirmation(isReSync = false)
            }
        }
    }
  /**
   * Unmutes unless the user muted. A plain pass over an ACTIVE call only refreshes the
   * notification. Otherwise it forces MODE_IN_CALL, requests voice focus when the call is not
   * ACTIVE, resumes a held front call and tries auto-loudspeaker. It then reapplies the current
   * route to the service and speakerphone, and refreshes the notification.
   */
  private fun performUnmuteAndRouteReaffirmation(isReSync: Boolean) {
        try {
            val service = inCallServiceRef?.get()
            val ctx = appContext
            val audioManager = ctx?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            
            val targetCall = activeCall
            
            if (!userExplicitlyMuted) {
                _isMuted.value = false
                if (service != null) {
                    try { service.setMuted(false) } catch (e: Exception) { SafeLog.w(TAG, "service.setMuted(false) exception: ${e.message}") }
                }
                if (audioManager != null) {
                    try { audioManager.isMicrophoneMute = false } catch (e: Exception) { SafeLog.w(TAG, "audioManager.isMicrophoneMute = false exception: ${e.message}") }
                }
            }
            
            if (targetCall?.state == Call.STATE_ACTIVE && !isReSync) {
                syncNotificationState()
            } else {
                try {
                    if (audioManager != null && audioManager.mode != AudioManager.MODE_IN_CALL) {
                        audioManager.mode = AudioManager.MODE_IN_CALL
                    }
                } catch (e: Exception) { SafeLog.w(TAG, "audioManager.mode = MODE_IN_CALL exception: ${e.message}") }
                
                if (targetCall?.state != Call.STATE_ACTIVE && audioManager != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val audioAttrs = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                            val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(audioAttrs)
                                .setAcceptsDelayedFocusGain(true)
                                .build()
                            // Each request replaces the stored one, so abandonCallAudioFocus
                            // releases only the latest.
                            audioManager.requestAudioFocus(focusReq)
                            callAudioFocusRequest = focusReq
                        } else {
                            @Suppress("DEPRECATION") audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
                        }
                    } catch (e: Exception) { SafeLog.w(TAG, "Audio focus reassertion exception: ${e.message}") }
                }
                
                // If the primary call is on hold, resume it
                if (targetCall?.state == Call.STATE_HOLDING) {
                    SafeLog.d(TAG, "ensureActiveCallUnmutedAndConnected: resuming held primary call")
                    try {
                        targetCall.unhold()
                        _isHeld.value = false
                    } catch (e: Exception) {
                        SafeLog.e(TAG, "Failed to unhold primary call", e)
                    }
                }
                
                applyAutoLoudspeakerForCurrentCall()
                
                if (service != null) {
                    val routeVal = when (_currentRoute.value) {
                        AudioRouteType.SPEAKER -> CallAudioState.ROUTE_SPEAKER
                        AudioRouteType.EARPIECE -> CallAudioState.ROUTE_EARPIECE
                        AudioRouteType.WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
                        AudioRouteType.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
                    }
                    try { service.setAudioRoute(routeVal) } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
                }
                if (_currentRoute.value == AudioRouteType.SPEAKER && audioManager != null) {
                    try { audioManager.isSpeakerphoneOn = true } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
                }
                syncNotificationState()
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "Error in performUnmuteAndRouteReaffirmation", e)
        }
    }
  /**
   * Redraws the ongoing-call notification from the flows, including the held flag. No-op without a
   * context or a front number, or while the front call is still ringing.
   */
  fun syncNotificationState() {
        val ctx = appContext ?: return
        val phone = _activeCallerPhone.value.takeIf { it.isNotBlank() } ?: return
        if (activeCall?.state == Call.STATE_RINGING) return
        try {
            CallNotificationManager.showOngoingCallNotification(
                ctx,
                phone,
                _activeCallerName.value,
                _isOutgoing.value,
                _activeSimSlot.value,
                _callStartTime.value,
                _isMuted.value,
                _isSpeaker.value,
                _isHeld.value,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }
    }
  /**
   * Flips from the mute flow and records the result as the user's choice, so updateAudioState will
   * not undo a mute. Applies it to the service and AudioManager, then publishes it and returns the
   * new state.
   */
  fun toggleMute(): Boolean {
        val service = inCallServiceRef?.get()
        val newMutedState = !_isMuted.value
        userExplicitlyMuted = newMutedState
        service?.let {
            try {
                it.setMuted(newMutedState)
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }

        try {
            val audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.isMicrophoneMute = newMutedState
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }

        _isMuted.value = newMutedState
        syncNotificationState()
        return newMutedState
    }
  /**
   * Same as toggleMute with a given value; false also lets auto-unmute resume.
   */
  fun setMutedExplicit(muted: Boolean) {
        userExplicitlyMuted = muted
        val service = inCallServiceRef?.get()
        service?.let {
            try {
                it.setMuted(muted)
            } catch (e: Exception) {
                SafeLog.w(TAG, "Something in this part did not work", e)
            }
        }

        try {
            val audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.isMicrophoneMute = muted
        } catch (e: Exception) {
            SafeLog.w(TAG, "Something in this part did not work", e)
        }

        _isMuted.value = muted
        syncNotificationState()
    }
  /**
   * Sends the route to the service when one is registered, but updates the flows regardless. The
   * next updateAudioState replaces them with what the platform actually chose.
   */
  fun setAudioRoute(type: AudioRouteType) {
        val service = inCallServiceRef?.get()
        val route = when (type) {
            AudioRouteType.SPEAKER -> CallAudioState.ROUTE_SPEAKER
            AudioRouteType.EARPIECE -> CallAudioState.ROUTE_EARPIECE
            AudioRouteType.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
            AudioRouteType.WIRED_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
        }
        service?.setAudioRoute(route)
        _currentRoute.value = type
        _isSpeaker.value = (type == AudioRouteType.SPEAKER)
        syncNotificationState()
    }
  /**
   * From speaker it goes to Bluetooth if supported, else wired headset, else earpiece; from any
   * other route it goes to speaker. Returns whether the new route is speaker. Example: on
   * Bluetooth it goes to speaker, and pressing again goes back to Bluetooth.
   */
  fun toggleSpeaker(): Boolean {
        val currentRoute = _currentRoute.value
        val supported = _supportedRoutes.value
        val hasBluetooth = supported.any { it.type == AudioRouteType.BLUETOOTH }
        val hasWiredHeadset = supported.any { it.type == AudioRouteType.WIRED_HEADSET }
        
        val nextRouteType = when (currentRoute) {
            AudioRouteType.SPEAKER -> {
                if (hasBluetooth) AudioRouteType.BLUETOOTH
                else if (hasWiredHeadset) AudioRouteType.WIRED_HEADSET
                else AudioRouteType.EARPIECE
            }
            else -> AudioRouteType.SPEAKER
        }
        setAudioRoute(nextRouteType)
        return nextRouteType == AudioRouteType.SPEAKER
    }
  /**
   * With one route or none listed, it falls back to toggleSpeaker. Otherwise it moves to the next
   * listed route and wraps: in [EARPIECE, SPEAKER, BLUETOOTH], from BLUETOOTH at index 2 it goes
   * to index 0. A route not in the list also goes to index 0.
   */
  fun cycleAudioRoute() {
        val supported = _supportedRoutes.value
        if (supported.size <= 1) {
            toggleSpeaker()
            return
        }
        val current = _currentRoute.value
        val index = supported.indexOfFirst { it.type == current }
        val nextIndex = if (index >= 0 && index < supported.size - 1) index + 1 else 0
        setAudioRoute(supported[nextIndex].type)
    }
  /**
   * hold() is sent only to an ACTIVE front call, but the held flag is set in every case;
   * toggleHold decides from that flag, not from call state.
   */
  fun holdCall() {
        val target = activeCall
        if (target != null && target.state == Call.STATE_ACTIVE) {
            try {
                target.hold()
            } catch (e: Exception) {
                SafeLog.e(TAG, "holdCall failed", e)
            }
        }
        _isHeld.value = true
        syncNotificationState()
    }
  /**
   * unhold() is sent only to a HOLDING front call, but the held flag is cleared in every case.
   */
  fun unholdCall() {
        val target = activeCall
        if (target != null && target.state == Call.STATE_HOLDING) {
            try {
                target.unhold()
            } catch (e: Exception) {
                SafeLog.e(TAG, "unholdCall failed", e)
            }
        }
        _isHeld.value = false
        syncNotificationState()
    }
  fun toggleHold(): Boolean {
        if (_isHeld.value) {
            unholdCall()
            return false
        } else {
            holdCall()
            return true
        }
    }
  /**
   * Starts the tone on the front call; stopDtmf must follow to end it. No front call means nothing
   * happens.
   */
  fun playDtmf(digit: Char) {
        val target = activeCall ?: return
        try {
            target.playDtmfTone(digit)
        } catch (e: Exception) {
            SafeLog.e(TAG, "playDtmf failed", e)
        }
    }
  fun stopDtmf() {
        val target = activeCall ?: return
        try {
            target.stopDtmfTone()
        } catch (e: Exception) {
            SafeLog.e(TAG, "stopDtmf failed", e)
        }
    }
  /**
   * Silences Telecom's ringer. The waiting-call ring from IncomingCallRinger is stopped by
   * stopTheRingFor instead.
   */
  fun silenceRinger(context: Context? = null) {
        try {
            val ctx = context ?: appContext ?: return
            val telecomManager = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            telecomManager?.silenceRinger()
        } catch (e: Exception) {
            SafeLog.e(TAG, "silenceRinger failed", e)
        }
    }
  /**
   * Telecom calls known to the app, maintained by addCall and removeCall. Each change assigns a
   * new list so the flow emits.
   */
  private val _callsList = MutableStateFlow<List<Call>>(emptyList())
  val callsList: StateFlow<List<Call>> = _callsList.asStateFlow()
  private val _isConference = MutableStateFlow(false)
  val isConference: StateFlow<Boolean> = _isConference.asStateFlow()
  /**
   * Adds the call once and makes it activeCall when there is no front call, the front call is
   * ending, or the front call is on hold and the new one is not ringing (a call placed through
   * Add call). A second call ringing during a live one therefore does not take the front.
   */
  fun addCall(call: Call) {
        val current = _callsList.value.toMutableList()
        if (!current.contains(call)) {
            current.add(call)
            _callsList.value = current
        }
        
        // Adopt the new call when there is no live active call
        if (activeCall == null || activeCall?.state in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) ||
            (activeCall?.state == Call.STATE_HOLDING && call.state != Call.STATE_RINGING)) {
            activeCall = call
        }
        refreshLiveCallCount()
        checkConferenceState()
    }
  /**
   * Drops the call and repairs front, waiting, held and timer state from the remaining live calls,
   * ending the session when none remain.
   */
  fun removeCall(call: Call) {
        val previous = _callsList.value.toMutableList()
        previous.remove(call)
        _callsList.value = previous
        
        val activeCalls = previous.filter { it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }

        // Another call is still talking in front. Only waiting state may be cleared, without
        // reaffirming audio, and only when the removed call was the waiting one or at most one
        // live call is left.
        if (activeCall != null && activeCall != call && activeCall?.state == Call.STATE_ACTIVE) {
            if (waitingCall === call || activeCalls.size <= 1) {
                clearCallWaiting(suppressAudioReaffirm = true)
            }
            checkConferenceState()
            return
        }

        // If the ended call was the active one, pick the next live call
        if (activeCall == call || activeCall == null || activeCall?.state in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) {
            // Preference: a held call, then a ringing one, then any. Example: with A ACTIVE and B
            // HOLDING, removing A makes B the front call and resumes it; B's number differs, so
            // its timer starts at now.
            val nextActive = activeCalls.firstOrNull { it.state == Call.STATE_HOLDING }
                ?: activeCalls.firstOrNull { it.state == Call.STATE_RINGING }
                ?: activeCalls.firstOrNull()
                
            activeCall = nextActive
            // Update cached state to remaining active call so it is not cleared
            if (nextActive != null) {
                if (nextActive.state == Call.STATE_HOLDING) {
                    try {
                        nextActive.unhold()
                    } catch (e: Exception) {
                        SafeLog.e(TAG, "Failed to unhold remaining call", e)
                    }
                } else if (nextActive.state == Call.STATE_RINGING) {
                    // If remaining call is ringing, do not auto-answer it.
                    // Preserve its ringing state so user can answer it manually later.
                    SafeLog.d(TAG, "Remaining call is ringing; keeping in ringing state for user confirmation")
                }
                val remainingHandle = nextActive.details?.handle
                // The number comes from the handle's scheme-specific part, so tel:+15550100 gives
                // "+15550100", or else from the gateway's original address, with non-digits
                // removed.
                val remainingPhone = (remainingHandle?.schemeSpecificPart ?: nextActive.details?.gatewayInfo?.originalAddress?.schemeSpecificPart ?: "").replace(Regex("[^\\d+]"), "")
                val wasRemainingPrimed = remainingPhone.isNotBlank() && PhoneNumberNormalizer.isSameNumber(_activeCallerPhone.value, remainingPhone)
                if (remainingPhone.isNotBlank()) {
                    val cachedName = FastCacheManager.getFastName(remainingPhone)
                    val resolvedName = when {
                        !cachedName.isNullOrBlank() && !cachedName.equals("Unknown", ignoreCase = true) ->
                            vettedNameFor(cachedName, remainingPhone)
                        else -> ""
                    }
                    // Falls back to the shown name only when it belongs to the same number.
                    val finalName = resolvedName.ifBlank {
                        if (wasRemainingPrimed) vettedNameFor(_activeCallerName.value, remainingPhone) else ""
                    }
                    NameNumberPairing.publish(_activeCallerPhone, _activeCallerName, remainingPhone, finalName)
                }
                _isCallActive.value = true
                if (nextActive.state == Call.STATE_RINGING) {
                    // Not answered yet: no timer runs until it is.
                    resetCallTimer()
                } else if (remainingPhone.isNotBlank() && !wasRemainingPrimed) {
                    // A different caller: restart the call timer
                    _callStartTime.value = 0L
                    _callDurationSeconds.value = 0
                    markCallConnected(System.currentTimeMillis())
                } else {
                    // Same caller: keep the running timer
                    _isCallConnected.value = true
                }
            }
            _isHeld.value = false
            syncNotificationState()
        }

        // Waiting state is cleared when the removed call was waiting or at most one live call is
        // left. Audio reaffirmation is skipped when the front call is ACTIVE.
        if (waitingCall === call || activeCalls.size <= 1) {
            clearCallWaiting(suppressAudioReaffirm = activeCall?.state == Call.STATE_ACTIVE)
        }

        if (activeCalls.isEmpty()) {
            clearActiveCaller()
        } else {
            // A held flag with no HOLDING call left is reset.
            if (_isHeld.value) {
                val hasHeldCall = activeCalls.any { it.state == Call.STATE_HOLDING }
                if (!hasHeldCall) {
                    _isHeld.value = false
                    syncNotificationState()
                }
            }
            if (activeCall?.state != Call.STATE_ACTIVE) {
                ensureActiveCallUnmutedAndConnected()
            }
        }
        checkConferenceState()
    }
  /**
     * Works out whether the calls form a conference: a call carries the conference
     * property, a call has children, or at least two calls are active.
     */
  fun checkConferenceState() {
        val activePrimary = activeCall
        val activeThreads = _callsList.value.filter { it.state == Call.STATE_ACTIVE }
        val hasMultipleActive = activeThreads.size >= 2
        val hasChildren = (activePrimary?.children?.size ?: 0) > 0 ||
            _callsList.value.any { (it.children?.size ?: 0) > 0 }
        
        if (activePrimary != null && activePrimary.details != null && activePrimary.details.hasProperty(Call.Details.PROPERTY_CONFERENCE)) {
            _isConference.value = true
        } else if (_callsList.value.any { it.details != null && it.details.hasProperty(Call.Details.PROPERTY_CONFERENCE) }) {
            _isConference.value = true
        } else {
            _isConference.value = hasChildren || hasMultipleActive
        }
        // Also refreshes liveCallCount, so every caller of this gets the count updated too.
        refreshLiveCallCount()
    }
  /**
     * Triggers conference merge between active and held calls.
     */
  fun mergeCalls() {
        val state = _callsList.value.filter { it.state !in listOf(Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED) }
        if (state.size < 2) return
        
        // Primary is the first ACTIVE call, else activeCall, else the first live call. Secondary
        // is the first HOLDING call, else another call. Example: [A ACTIVE, B HOLDING] gives
        // primary A and secondary B.
        val activeOne = state.firstOrNull { it.state == Call.STATE_ACTIVE }
        val primary = activeOne ?: activeCall ?: state.firstOrNull() ?: return
        val secondary = state.firstOrNull { it.state == Call.STATE_HOLDING }
            ?: state.firstOrNull { it != activeOne }
            ?: state.firstOrNull { it != primary }
            ?: return
        
        SafeLog.d(TAG, "mergeCalls initiated: primary state=${primary.state}, secondary state=${secondary.state}")
        try {
            // Uses mergeConference when the primary can merge itself, otherwise an explicit
            // conference with the secondary. On a throw, the reverse is tried from the secondary.
            if (primary.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                primary.mergeConference()
            } else {
                primary.conference(secondary)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "Primary conference attempt failed, attempting secondary/reverse merge", e)
            try {
                if (secondary.details.can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) {
                    secondary.mergeConference()
                } else {
                    secondary.conference(primary)
                }
            } catch (ex2: Exception) {
                SafeLog.e(TAG, "Failed to merge calls", ex2)
            }
        }
        checkConferenceState()
    }
  /**
     * Swaps the current active call with the other one.
     */
  fun swapCalls() {
        val state = _callsList.value.filter { it.state !in listOf(Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED) }
        if (state.size < 2) return
        
        // Current is activeCall, else the first ACTIVE live call, else the first live call. The
        // target is the first live call that is not current.
        val currentPrimary = activeCall ?: state.firstOrNull { it.state == Call.STATE_ACTIVE } ?: state.firstOrNull()
        val nextPrimaryTarget = state.firstOrNull { it != currentPrimary } ?: return
        
        SafeLog.d(TAG, "swapCalls initiated: current=${currentPrimary?.details?.handle?.schemeSpecificPart} state=${currentPrimary?.state}, next=${nextPrimaryTarget.details?.handle?.schemeSpecificPart} state=${nextPrimaryTarget.state}")
        
        try {
            // A platform swap is used when either call supports CAPABILITY_SWAP_CONFERENCE.
            // Otherwise the current ACTIVE call is held, and the target is answered if ringing or
            // resumed if held.
            if (currentPrimary != null && currentPrimary.details?.can(Call.Details.CAPABILITY_SWAP_CONFERENCE) == true) {
                currentPrimary.swapConference()
            } else if (nextPrimaryTarget.details?.can(Call.Details.CAPABILITY_SWAP_CONFERENCE) == true) {
                nextPrimaryTarget.swapConference()
            } else {
                if (currentPrimary != null && currentPrimary.state == Call.STATE_ACTIVE) {
                    try { currentPrimary.hold() } catch (e: Exception) { 
                        SafeLog.w(TAG, "current.hold() failed: ${e.message}")
                    }
                }
                if (nextPrimaryTarget.state == Call.STATE_RINGING) {
                    try { nextPrimaryTarget.answer(VideoProfile.STATE_AUDIO_ONLY) } catch (e: Exception) { 
                        SafeLog.w(TAG, "next.answer() failed: ${e.message}")
                    }
                } else if (nextPrimaryTarget.state == Call.STATE_HOLDING) {
                    try { nextPrimaryTarget.unhold() } catch (e: Exception) { 
                        SafeLog.w(TAG, "next.unhold() failed: ${e.message}")
                    }
                }
            }
            
            // The target becomes activeCall whatever the platform does with the request. Its
            // number, cached or formatted name, direction and slot are then published.
            activeCall = nextPrimaryTarget
            
            val phone = nextPrimaryTarget.details?.handle?.schemeSpecificPart ?: nextPrimaryTarget.details?.gatewayInfo?.originalAddress?.schemeSpecificPart ?: ""
            val cleanPhone = phone.replace(Regex("[^\\d+]"), "")
            if (cleanPhone.isNotBlank()) {
                val cachedName = FastCacheManager.getFastName(cleanPhone)
                val resolvedName = when {
                    !cachedName.isNullOrBlank() && !cachedName.equals("Unknown", ignoreCase = true) ->
                        vettedNameFor(cachedName, cleanPhone)
                    else -> ""
                }
                val finalName = resolvedName.ifBlank { PhoneNumberNormalizer.formatDisplay(cleanPhone) }
                NameNumberPairing.publish(_activeCallerPhone, _activeCallerName, cleanPhone, finalName)
            }
            
            // Direction of the call that is now in front
            _isOutgoing.value = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                nextPrimaryTarget.details?.callDirection == Call.Details.DIRECTION_OUTGOING
            _isHeld.value = false
            
            // SIM slot of the call that is now in front
            val appCtx = appContext
            if (appCtx != null) {
                _activeSimSlot.value = SimManagerHelper.resolveSimSlotForCall(appCtx, nextPrimaryTarget)
            }
            syncNotificationState()
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to swap calls", e)
        }
    }
  /**
   * Answers the front call audio-only and starts the timer at once, without waiting for the
   * platform to report ACTIVE. Without a front call, but with a context on API 26+, Telecom
   * accepts the ringing call instead; a SecurityException there is logged.
   */
  fun answerCall(context: Context? = null) {
        try {
            stopOutgoingRingbackTone()
            val target = activeCall
            if (target != null) {
                target.answer(VideoProfile.STATE_AUDIO_ONLY)
                stopTheRingFor(target)
                markCallConnected()
            } else if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                try {
                    telecomManager?.acceptRingingCall()
                    markCallConnected()
                } catch (e: SecurityException) {
                    SafeLog.e(TAG, "SecurityException on acceptRingingCall", e)
                }
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to answer call", e)
        }
    }
  /**
   * Stops IncomingCallRinger unless some other listed call, compared by identity, is still
   * RINGING. With null, any ringing call keeps it on.
   */
  private fun stopTheRingFor(handled: Call?) {
        val ringingSomeoneElse = _callsList.value.any { it !== handled && it.state == Call.STATE_RINGING }
        if (!ringingSomeoneElse) IncomingCallRinger.stop()
    }
  /**
   * Hangs up what the user sees in front. During call waiting it only rejects the waiting call.
   * With several calls it ends the front one and promotes the next. Otherwise it ends every call
   * and the session.
   */
  fun hangUpCall(context: Context? = null) {
        try {
            stopOutgoingRingbackTone()
            val active = _callsList.value.filter { it.state !in listOf(Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED) }
            // A ringing listed call counts as waiting; otherwise waitingCall is used.
            val waitingInRinging = active.find { it.state == Call.STATE_RINGING } ?: waitingCall
            
            if (active.size > 1 && waitingInRinging != null && activeCall != null && activeCall !== waitingInRinging && activeCall?.state in listOf(Call.STATE_ACTIVE, Call.STATE_HOLDING)) {
                // Call waiting: reject the waiting call and leave the primary call intact
                SafeLog.d(TAG, "hangUpCall during call waiting: rejecting waiting call and keeping primary intact")
                rejectWaitingCall()
                return
            }
            
            // Pick the call to disconnect
            val targetCall = activeCall ?: active.find { it.state != Call.STATE_HOLDING } ?: active.firstOrNull()
            
            // Stop the ring unless another call is still ringing
            stopTheRingFor(targetCall)
            
            // With several live calls, an ACTIVE target is also ended through Telecom's endCall,
            // then rejected if ringing or disconnected otherwise.
            if (active.size > 1 && targetCall != null) {
                SafeLog.d(TAG, "hangUpCall in multi-call: disconnecting target call state=${targetCall.state}")
                if (targetCall.state == Call.STATE_ACTIVE) {
                    endForegroundCallOnPlatform(context)
                }
                try {
                    if (targetCall.state == Call.STATE_RINGING) {
                        try {
                            @Suppress("DEPRECATION") targetCall.reject(false, null)
                        } catch (e: Exception) {
                            targetCall.disconnect()
                        }
                    } else {
                        targetCall.disconnect()
                    }
                } catch (ex: Exception) {
                    SafeLog.e(TAG, "Failed disconnecting primary in multi-call", ex)
                }
                
                // Move on to the remaining call and resume it if it is on hold.
                val remaining = active.filter { it !== targetCall && it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }
                // Same promotion rule as removeCall: held, then ringing, then any. Its number and
                // name are published, and the timer restarts unless the number matches the shown
                // one; a ringing call gets no timer until it is answered.
                val nextCall = remaining.find { it.state == Call.STATE_HOLDING } ?: remaining.find { it.state == Call.STATE_RINGING } ?: remaining.firstOrNull()
                
                if (nextCall != null) {
                    activeCall = nextCall
                    if (nextCall.state == Call.STATE_HOLDING) {
                        try { nextCall.unhold() } catch (e: Exception) { 
                            SafeLog.e(TAG, "Failed to unhold call after hangup", e)
                        }
                    } else if (nextCall.state == Call.STATE_RINGING) {
                        // If remaining call is ringing, preserve its ringing state for manual user action.
                        SafeLog.d(TAG, "Remaining call is ringing; keeping in ringing state for user confirmation")
                    }
                    _isHeld.value = false
                    val handle = nextCall.details?.handle
                    val phone = (handle?.schemeSpecificPart ?: nextCall.details?.gatewayInfo?.originalAddress?.schemeSpecificPart ?: "").replace(Regex("[^\\d+]"), "")
                    val wasNextPrimed = phone.isNotBlank() && PhoneNumberNormalizer.isSameNumber(_activeCallerPhone.value, phone)
                    if (phone.isNotBlank()) {
                        val cachedName = FastCacheManager.getFastName(phone)
                        val resolvedName = when {
                            !cachedName.isNullOrBlank() && !cachedName.equals("Unknown", ignoreCase = true) ->
                                vettedNameFor(cachedName, phone)
                            else -> ""
                        }
                        val finalName = resolvedName.ifBlank {
                            if (wasNextPrimed) vettedNameFor(_activeCallerName.value, phone) else ""
                        }
                        NameNumberPairing.publish(_activeCallerPhone, _activeCallerName, phone, finalName)
                    }
                    _isCallActive.value = true
                    if (nextCall.state == Call.STATE_RINGING) {
                        // Not answered yet: no timer runs until it is.
                        resetCallTimer()
                    } else if (phone.isNotBlank() && !wasNextPrimed) {
                        _callStartTime.value = 0L
                        _callDurationSeconds.value = 0
                        markCallConnected(System.currentTimeMillis())
                    } else {
                        // Same caller: keep the running timer
                        _isCallConnected.value = true
                    }
                    syncNotificationState()
                    checkConferenceState()
                    return
                }
            }
            // Single-call or no-next path. It ends the foreground call through Telecom, then the
            // target, every live call and the waiting call, rejecting ringing ones and
            // disconnecting the rest.
            endForegroundCallOnPlatform(context)
            if (targetCall != null) {
                try {
                    if (targetCall.state == Call.STATE_RINGING) {
                        try {
                            @Suppress("DEPRECATION") targetCall.reject(false, null)
                        } catch (e: Exception) {
                            targetCall.disconnect()
                        }
                    } else {
                        targetCall.disconnect()
                    }
                } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
            }
            active.forEach {
                try {
                    if (it.state == Call.STATE_RINGING) {
                        @Suppress("DEPRECATION") it.reject(false, null)
                    } else {
                        it.disconnect()
                    }
                } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
            }
            waitingCall?.let {
                if (it.state !in listOf(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING)) {
                    try {
                        if (it.state == Call.STATE_RINGING) {
                            try {
                                @Suppress("DEPRECATION") it.reject(false, null)
                            } catch (e: Exception) {
                                it.disconnect()
                            }
                        } else {
                            it.disconnect()
                        }
                    } catch (e: Exception) { SafeLog.w(TAG, "Something in this part did not work", e) }
                }
            }
            // Waiting state is cleared without reaffirming audio, since no call is meant to
            // remain; the session and notification are cleared next.
            clearCallWaiting(true)
            clearActiveCaller()
            // Without any context, this return skips only the notification cancel.
            CallNotificationManager.cancelCallNotification(context?.applicationContext ?: appContext ?: return)
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to hang up call", e)
        }
    }
  /**
   * TelecomManager.endCall exists from API 28 and needs ANSWER_PHONE_CALLS. Returns the platform's
   * result, and returns false below API 28, without a context, or on any failure.
   */
  fun endForegroundCallOnPlatform(context: Context? = null): Boolean {
        val ctx = context?.applicationContext ?: appContext ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val telecomManager = ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            if (telecomManager == null) {
                SafeLog.w(TAG, "The phone would not give us its call service")
                false
            } else {
                @Suppress("DEPRECATION")
                if (telecomManager.endCall()) {
                    true
                } else {
                    SafeLog.d(TAG, "The phone reported no call to end")
                    false
                }
            }
        } catch (e: SecurityException) {
            SafeLog.e(TAG, "Not allowed to end the ongoing call", e)
            false
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to end the ongoing call", e)
            false
        }
    }
  /**
   * Full reset of calls, audio, timer, front caller and saved record. The service reference is
   * then dropped, so later mute and route commands reach no service. Waiting-call fields, primed
   * numbers, incoming routing and the last-call snapshot are left as they are.
   */
  fun clear() {
        stopOutgoingRingbackTone()
        synchronized(lock) {
        abandonCallAudioFocus()
        userExplicitlyMuted = false
        _isTouchLocked.value = false
        _callsList.value = emptyList()
        _isConference.value = false
        _liveCallCount.value = 0
        _isHeld.value = false
        _isMuted.value = false
        _isSpeaker.value = false
        _currentRoute.value = AudioRouteType.EARPIECE
        _supportedRoutes.value = listOf(
            AudioRouteInfo(AudioRouteType.EARPIECE, "Phone Earpiece", true),
            AudioRouteInfo(AudioRouteType.SPEAKER, "Speakerphone", false)
        )
        _callStartTime.value = 0L
        _callDurationSeconds.value = 0
        _isCallConnected.value = false
        _isCallActive.value = false
        NameNumberPairing.clear(_activeCallerPhone, _activeCallerName)
        _isOutgoing.value = false
        activeCall = null
        durationTickerJob?.cancel()
        durationTickerJob = null
        // Boost is reset in AudioBoostManager and in the flow together.
        AudioBoostManager.reset()
        _isAudioBoostEnabled.value = false
        clearPersistedCallState()
        }
        unregisterInCallService()
    }
  // Re-asserts unmute and routing at about 100, 400, 1000 and 2200 ms, each time only while some call is still live.
  private suspend fun keepCallUnmutedLoop() {
      for (delayMs in listOf(100L, 300L, 600L, 1200L)) {
          delay(delayMs)
          if (CallManager._callsList.value.any { it.state !in listOf<Int>(Call.STATE_DISCONNECTED, Call.STATE_DISCONNECTING) }) {
              CallManager.performUnmuteAndRouteReaffirmation(true)
          }
      }
  }
  // Ticks once per second while the call is connected and publishes the elapsed seconds.
  private suspend fun CoroutineScope.runCallDurationTimer() {
      while (isActive && CallManager._isCallConnected.value) {
          delay(1000L)
          val activeDuration = ((System.currentTimeMillis() - CallManager._callStartTime.value) / 1000).toInt()
          // A start time later than now gives zero. A start 2500 ms ago gives 2. The last-completed
          // value keeps the final tick.
          val safeDuration = activeDuration.coerceAtLeast(0)
          CallManager._callDurationSeconds.value = safeDuration
          CallManager._lastCompletedCallDuration.value = safeDuration
      }
  }
  // Suspend entry point that restores the persisted call state through CallManager.
  private suspend fun restoreCallStateOnInit() {
      CallManager.restorePersistedCallState()
  }
  // Resolves a caller name and publishes it only when the name is not blank.
  /**
   * Look up the caller's name in the phonebook, then publish the resolved name
   * on the main thread.
   */
  private suspend fun resolveNameOffTheTap(
      context: Context,
      key: String,
      phoneNumber: String,
      normalizedPhoneNumber: String
  ) {
      // Tries the key first, then the raw number. A lookup exception is logged and treated as no
      // match, so nothing is published.
      val resolvedName = try {
          com.example.util.FastCacheManager.queryPhonebookSync(context, key)
              ?: com.example.util.FastCacheManager.queryPhonebookSync(context, phoneNumber)
      } catch (e: Exception) {
          com.example.util.SafeLog.w("CallManager", "The name could not be looked up: ${e.message}")
          null
      } finally {
          // Always release the in-flight marker for this key.
          CallManager.backgroundNameLookups.remove(key)
      }

      if (!resolvedName.isNullOrBlank()) {
          withContext(Dispatchers.Main) {
              CallManager.publishResolvedName(phoneNumber, normalizedPhoneNumber, resolvedName)
          }
      }
  }
}
