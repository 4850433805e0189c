/*
 * The ringing, in-call and post-call screen. CallManager, the InCallService, CallEndReceiver and
 * the call notifications open it with the caller_phone, caller_name, caller_is_spam, call_type,
 * is_waiting, sim_slot and call_duration extras. It keeps the caller identity shown for the call
 * (number, name, spam flag, a generation counter that drops stale lookups), follows CallManager
 * through its call callback and collectors, drives ringtone, proximity and lock-screen behaviour,
 * and draws the call screen from the shared call components. After the call it shows a summary
 * with call back, rating, spam report, favourite and save-contact actions, then returns home.
 * Also holds the digit-strip pattern and the name vetting shared by the call pieces.
 */
package com.example

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.telecom.Call
import android.telecom.DisconnectCause
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.data.repository.WhoCallerRepository
import com.example.ui.components.SuggestNameDialog
import com.example.ui.components.TronCallControlCluster
import com.example.ui.components.TronHudCaption
import com.example.ui.components.TronNeonActionPill
import com.example.ui.components.TronSecureLinkCallerFigure
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed
import com.example.util.AppSecurityGuard
import com.example.util.CallAudioBoostPreference
import com.example.util.CallerNameRules
import com.example.util.ContactLookupHelper
import com.example.util.FastCacheManager
import com.example.util.IncomingCallRinger
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import com.example.util.UnknownCallerResearchEngine
import com.example.util.isPlaceholderCallerName
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** Everything but digits and plus, e.g. "+1 (555) 010-0000" strips to "+15550100000". */
internal val CALL_DIGIT_STRIP_REGEX = Regex("[^\\d+]")

/**
 * The name the call screens may show for [phone]: blank for empty text, the generic direction
 * labels and anything CallerNameRules refuses (placeholders, bare numbers, the account holder's own
 * name on another number).
 */
internal fun vettedNameFor(candidate: String?, phone: String): String {
    val name = candidate?.trim().orEmpty()
    if (name.isEmpty()) return ""
    if (name.equals("Outgoing Call", ignoreCase = true) ||
        name.equals("Incoming Call", ignoreCase = true) ||
        name.equals("Incoming Call…", ignoreCase = true)
    ) {
        return ""
    }
    return CallerNameRules.displayName(name, phone)
}

/** The database the call screen works on, opened through the activity's application context. */
internal fun openDatabase(activity: CallActivity, scope: CoroutineScope): WhoCallerDatabase =
    activity.openWhoCallerDatabase(scope)

class CallActivity : ComponentActivity() {
    /** Registered on every live call by ActiveCallsCollector. */
    val callCallback: Call.Callback = CallActivityCallCallback(this)

    var screenState by mutableStateOf(CallScreenState.RINGING)
    var callType: String? by mutableStateOf(null)
    var callEndReason: CallEndReason? by mutableStateOf(null)
    var currentPhone by mutableStateOf("")
    var currentName by mutableStateOf("")
        private set
    var currentSimSlot by mutableIntStateOf(1)
        private set
    var currentIsSpam by mutableStateOf(false)
    var nearEar by mutableStateOf(false)

    /** A call waiting in STATE_SELECT_PHONE_ACCOUNT for the person to choose its SIM; null otherwise. */
    var simChoiceCall: Call? by mutableStateOf(null)

    /** Bumped by every new call identity; lookups launched under an older value are dropped. */
    val callGeneration = AtomicInteger(0)

    /** Completed by initDatabase once the caller database is open. */
    val readyStore = CompletableDeferred<WhoCallerDatabase>()
    var audioManager: AudioManager? = null
        private set
    val activityScope: CoroutineScope get() = lifecycleScope

    /** The number the shown name belongs to, so a name never sticks to another caller. */
    private var callerNamePhone = ""
    private var previousCallerName = ""
    private var identityPhone = ""
    private var identityVersion = 0
    private var callDurationSeconds by mutableIntStateOf(0)
    private var postCallEndedAtMillis by mutableLongStateOf(0L)
    private var pipAllowed = true
    private var repository: WhoCallerRepository? = null
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var proximityListener: SensorEventListener? = null
    private val showWhenLockedPref = Ref.BooleanRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        AppSecurityGuard.enforceScreenSecurity(window)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val isIncoming = readCallIntent(intent)
        applyLockScreenFlags(isIncoming)
        lifecycleScope.launch { updateLockScreenFlags(showWhenLockedPref, isIncoming) }
        lifecycleScope.launch { watchActiveCalls() }
        lifecycleScope.launch { observeActiveCallerPhone(this@CallActivity) }
        lifecycleScope.launch {
            combine(CallManager.currentRoute, CallManager.isCallConnected, AudioRouteCombiner()::combine)
                .collect(ProximitySensorCollector(this@CallActivity))
        }
        startCallerLookup()
        setContent { com.example.ui.theme.StoredLookTheme { CallScreen(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val isIncoming = readCallIntent(intent)
        applyLockScreenFlags(showWhenLockedPref.element || isIncoming)
        val phone = currentPhone
        if (IncomingCallIdentity.isUsableNumber(phone)) {
            val generation = callGeneration.get()
            val fallback = honestFallbackName(phone)
            lifecycleScope.launch(Dispatchers.IO) { newIntentLookup(phone, generation, fallback) }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        stopRingtoneAndSecure(this)
        if (pipAllowed && screenState == CallScreenState.ACTIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } catch (e: Exception) {
                SafeLog.w("CallActivity", "Picture-in-picture is not available", e)
            }
        }
    }

    override fun onDestroy() {
        releaseProximitySensor()
        CallManager.callsList.value.forEach { call ->
            try { call.unregisterCallback(callCallback) } catch (e: Exception) { SafeLog.w("CallActivity", "Something in this part did not work", e) }
        }
        super.onDestroy()
    }

    /**
     * Reads the call extras into the screen and starts a new identity for the number. Returns
     * whether the intent is for an incoming (ringing or waiting) call.
     */
    private fun readCallIntent(intent: Intent): Boolean {
        val phone = intent.getStringExtra("caller_phone").orEmpty().replace(CALL_DIGIT_STRIP_REGEX, "")
        val name = intent.getStringExtra("caller_name").orEmpty()
        val type = intent.getStringExtra("call_type") ?: "INCOMING"
        val isWaiting = intent.getBooleanExtra("is_waiting", false) || type == "INCOMING_WAITING"
        // A waiting call is shown by the waiting panel over the call in progress, which keeps its
        // own number, name and type.
        if (isWaiting) return true
        val slot = intent.getIntExtra("sim_slot", intent.getIntExtra("simSlot", CallManager.activeSimSlot.value))
        currentIsSpam = intent.getBooleanExtra("caller_is_spam", false)
        currentSimSlot = if (slot in 1..2) slot else 1
        callType = type
        if (phone.isNotBlank()) {
            currentPhone = phone
            beginCallIdentity(phone)
            setCallerName(phone, vettedNameFor(name, phone).ifBlank { honestFallbackName(phone) })
        }
        when (type) {
            "DISCONNECTED", "MISSED" -> {
                callDurationSeconds = intent.getIntExtra("call_duration", 0)
                screenState = CallScreenState.DISCONNECTED
                noteCallEnded(CallEndReason.ENDED)
            }
            "INCOMING" -> {
                screenState = CallScreenState.RINGING
                if (CallManager.activeCall?.state == Call.STATE_RINGING) startRingtone()
            }
            else -> screenState = if (CallManager.isCallConnected.value) CallScreenState.ACTIVE else CallScreenState.RINGING
        }
        return type == "INCOMING"
    }

    private fun startCallerLookup() {
        val phone = currentPhone
        if (!IncomingCallIdentity.isUsableNumber(phone)) return
        val type = callType.orEmpty()
        val lookup = CallerLookup(
            phoneForLookup = phone,
            activity = this,
            isWaitingInit = type == "INCOMING_WAITING",
            rawCallType = type,
            isExplicitOutgoing = type == "OUTGOING",
            lookupGeneration = callGeneration.get(),
            cleanFallbackDisplay = honestFallbackName(phone),
        )
        lifecycleScope.launch(Dispatchers.IO) { lookup.run() }
    }

    // ── Caller identity ──

    /** Shows [name] for [phone], and remembers which number the name belongs to. */
    fun setCallerName(phone: String, name: String) {
        if (currentPhone.isNotBlank() && phone.isNotBlank() && !PhoneNumberNormalizer.isSameNumber(currentPhone, phone)) return
        callerNamePhone = phone
        currentName = name
    }

    /** A real name for [phone] when one is known, else the formatted number. */
    fun nameForPhone(phone: String): String {
        if (isCallerNameFor(phone) && !isGenericOrPhoneOnly(currentName, phone)) return currentName
        return vettedNameFor(FastCacheManager.getFastName(phone), phone).ifBlank { honestFallbackName(phone) }
    }

    fun isCallerNameFor(phone: String): Boolean =
        callerNamePhone.isNotBlank() && phone.isNotBlank() && PhoneNumberNormalizer.isSameNumber(callerNamePhone, phone)

    /** Blank, a placeholder, a direction label or just the number itself. */
    fun isGenericOrPhoneOnly(name: String, phone: String): Boolean =
        name.isBlank() || isPlaceholderCallerName(name) || vettedNameFor(name, phone).isBlank()

    /** The name that was shown for the caller before the current one. */
    fun isPreviousCallerName(name: String): Boolean =
        previousCallerName.isNotBlank() && name.trim().equals(previousCallerName, ignoreCase = true)

    fun honestFallbackName(phone: String): String =
        if (IncomingCallIdentity.isUsableNumber(phone)) PhoneNumberNormalizer.formatDisplay(phone) else "Unknown Caller"

    /** Starts a new identity for [phone]; the returned version pins lookups to it. */
    fun beginCallIdentity(phone: String): Int {
        if (callerNamePhone.isNotBlank() && !PhoneNumberNormalizer.isSameNumber(callerNamePhone, phone)) {
            previousCallerName = currentName
        }
        identityPhone = phone
        identityVersion++
        callGeneration.incrementAndGet()
        return identityVersion
    }

    fun isCurrentCallIdentity(phone: String, version: Int): Boolean =
        version == identityVersion && identityPhone.isNotBlank() && PhoneNumberNormalizer.isSameNumber(identityPhone, phone)

    /** Ends the identity, so lookups still running for it change nothing. */
    fun endCallIdentity() {
        identityPhone = ""
        identityVersion++
        callGeneration.incrementAndGet()
    }

    fun applyResolvedCallerNameWithoutOverwrittenByFallback(phone: String, name: String, source: String) {
        val vetted = vettedNameFor(name, phone)
        if (vetted.isBlank()) {
            setFallbackCallerNameIfMissing(phone)
            return
        }
        SafeLog.d("CallActivity", "Caller name from $source")
        FastCacheManager.putFastName(phone, vetted)
        setCallerName(phone, vetted)
    }

    /** Shows the formatted number only when no name for [phone] is on screen. */
    fun setFallbackCallerNameIfMissing(phone: String) {
        if (!isCallerNameFor(phone) || currentName.isBlank()) setCallerName(phone, honestFallbackName(phone))
    }

    fun applyLookupResult(lookupGeneration: Int, phone: String, name: String) =
        CallerNameApplier(lookupGeneration, this, phone, name).update()

    fun applyCallerResult(
        lookupGeneration: Int,
        hasName: Boolean,
        phoneForLookup: String,
        resolvedName: String,
        cleanFallbackDisplay: String,
        res: ContactLookupHelper.ResolvedCaller,
    ) = ResolvedCallerApplier(lookupGeneration, this, hasName, phoneForLookup, resolvedName, cleanFallbackDisplay, res).update()

    // ── Ringing, proximity, lock screen ──

    fun startRingtone() {
        IncomingCallRinger.ensurePlayingForCaller(applicationContext, currentPhone)
    }

    fun stopRingtone() = IncomingCallRinger.stop()

    fun stopCallWaitingTone() = IncomingCallRinger.stop()

    fun startRingForAnotherCall(phone: String) {
        IncomingCallRinger.startForAnotherCall(applicationContext, phone)
    }

    /**
     * While a call is talking on the earpiece the proximity sensor turns the screen off and blocks
     * touches at the ear; on speaker, headset or Bluetooth, or outside a call, it is released.
     */
    fun updateProximitySensor() {
        val wanted = screenState == CallScreenState.ACTIVE && CallManager.currentRoute.value == AudioRouteType.EARPIECE
        if (!wanted) {
            releaseProximitySensor()
            return
        }
        try {
            val power = getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (proximityWakeLock == null && power?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
                proximityWakeLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "WhoCaller:CallProximity")
            }
            proximityWakeLock?.takeIf { !it.isHeld }?.acquire(60 * 60 * 1000L)
            if (proximityListener == null) {
                val sensors = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                val sensor = sensors?.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        val near = event.values.firstOrNull()?.let { it < sensor.maximumRange } == true
                        if (near) {
                            nearEar = true
                            window.attributes = window.attributes.apply { screenBrightness = 0.01f }
                        } else {
                            lifecycleScope.launch { resetNearEarAfterDelay() }
                        }
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                sensors.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                proximityListener = listener
            }
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "The proximity sensor could not be used", e)
        }
    }

    fun releaseProximitySensor() {
        try {
            proximityWakeLock?.takeIf { it.isHeld }?.release()
            proximityListener?.let { (getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) }
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "Something in this part did not work", e)
        }
        proximityListener = null
        nearEar = false
        restoreCallScreenBrightness()
    }

    fun restoreCallScreenBrightness() {
        window.attributes = window.attributes.apply {
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    fun applyLockScreenFlags(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (show) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    fun setPipMode(enabled: Boolean) {
        pipAllowed = enabled
    }

    // ── Call end ──

    fun noteCallEnded(reason: CallEndReason) {
        callEndReason = reason
        if (callDurationSeconds == 0) callDurationSeconds = CallManager.callDurationSeconds.value
        postCallEndedAtMillis = SystemClock.elapsedRealtime()
    }

    fun reasonFromDisconnectCause(call: Call?): CallEndReason? {
        val cause = call?.details?.disconnectCause ?: return null
        return when (cause.code) {
            DisconnectCause.REJECTED, DisconnectCause.BUSY -> CallEndReason.DECLINED
            DisconnectCause.ERROR, DisconnectCause.RESTRICTED ->
                if ("sim" in cause.reason.orEmpty().lowercase()) CallEndReason.NO_SIM else CallEndReason.NO_SERVICE
            DisconnectCause.LOCAL, DisconnectCause.REMOTE, DisconnectCause.MISSED, DisconnectCause.CANCELED -> CallEndReason.ENDED
            else -> null
        }
    }

    fun defaultReasonForEndedCall(): CallEndReason = CallEndReason.ENDED

    /** Tells accessibility services that the outgoing call is over, with its length. */
    fun announceCompletedOutgoingCall() {
        val duration = CallManager.getFormattedDuration()
        window.decorView.announceForAccessibility(
            if (duration.isBlank()) "Call to ${nameForPhone(currentPhone)} ended"
            else "Call to ${nameForPhone(currentPhone)} ended after $duration"
        )
    }

    /** Leaves the call screen for the app's home screen. */
    fun returnToAppHome() {
        try {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "The home screen could not be opened", e)
        }
        finish()
    }

    suspend fun awaitRepository(): WhoCallerRepository {
        repository?.let { return it }
        val db = readyStore.await()
        return WhoCallerRepository(db.callerDao(), db.callLogDao(), db.spamReportDao(), db.phoneCommentDao())
            .also { repository = it }
    }

    /** Opens a WhatsApp chat (or WhatsApp Business with [business]) with [phone]. */
    internal fun openWhatsApp(phone: String, business: Boolean) {
        val digits = phone.filter { it.isDigit() }
        if (digits.isBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits"))
            .setPackage(if (business) "com.whatsapp.w4b" else "com.whatsapp")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "WhatsApp is not installed", e)
        }
    }

    /** Sends [call] out on SIM [slot] (one-based), the account Telecom asked to have chosen. */
    fun callOnSim(call: Call, slot: Int) {
        simChoiceCall = null
        currentSimSlot = slot
        val account = SimManagerHelper.getPhoneAccountHandleForSimSlot(this, slot)
        if (account == null) {
            SafeLog.w("CallActivity", "No calling account was found for the chosen SIM")
            return
        }
        call.phoneAccountSelected(account, false)
    }

    internal val postCallEndedAt: Long get() = postCallEndedAtMillis
    internal val endedCallSeconds: Int get() = callDurationSeconds
}

/** The whole call screen: caller identity, the state's controls, call waiting and the summary. */
@Composable
private fun CallScreen(activity: CallActivity) {
    val scope = rememberCoroutineScope()
    val dbState = remember { mutableStateOf<WhoCallerDatabase?>(null) }
    val repoState = remember { mutableStateOf<WhoCallerRepository?>(null) }
    val callerEntityState = remember { mutableStateOf<CallerEntity?>(null) }
    val directPhonebookName = remember { mutableStateOf<String?>(null) }
    val suggestedCallerResearch = remember { mutableStateOf<UnknownCallerResearchEngine.Research?>(null) }
    val suggestedCallerDismissed = remember { mutableStateOf(false) }
    val postCallPanelOpen = remember { mutableStateOf(false) }
    val ratingSubmitted = remember { mutableStateOf(false) }
    var showSuggestName by remember { mutableStateOf(false) }
    var showKeypad by remember { mutableStateOf(false) }
    var showAddCall by remember { mutableStateOf(false) }
    val hasCallWaiting = CallManager.hasCallWaiting.collectAsState()
    val isMuted by CallManager.isMuted.collectAsState()
    val route by CallManager.currentRoute.collectAsState()
    val isBoosted by CallManager.isAudioBoostEnabled.collectAsState()
    val isHeld by CallManager.isHeld.collectAsState()
    val liveCallCount by CallManager.liveCallCount.collectAsState()
    val durationSeconds by CallManager.callDurationSeconds.collectAsState()
    val isTouchLocked by CallManager.isTouchLocked.collectAsState()
    val cleanPhone = CALL_DIGIT_STRIP_REGEX.replace(activity.currentPhone, "")
    val state = activity.screenState

    LaunchedEffect(Unit) { initDatabase(activity, scope, dbState, repoState) }
    LaunchedEffect(cleanPhone, repoState.value) { CallerDetailsLoader(cleanPhone, activity, callerEntityState, repoState)() }
    LaunchedEffect(cleanPhone) { activity.loadDirectPhonebookName(cleanPhone, directPhonebookName) }
    LaunchedEffect(cleanPhone) { activity.runSuggestedCallerLookup(cleanPhone, suggestedCallerResearch, suggestedCallerDismissed) }
    LaunchedEffect(state) {
        handleCallScreenState(activity, cleanPhone, postCallPanelOpen)
        updateAudioBoost(activity)
        updateProximity(activity)
    }
    LaunchedEffect(hasCallWaiting.value) { ringForWaitingCall(activity, hasCallWaiting) }
    LaunchedEffect(state, activity.postCallEndedAt) {
        if (state == CallScreenState.DISCONNECTED) {
            awaitPostCallClose(activity, activity.postCallEndedAt, postCallPanelOpen, ratingSubmitted)
        }
    }

    val shownName = activity.currentName.ifBlank { directPhonebookName.value ?: activity.honestFallbackName(cleanPhone) }
    val unknownCaller = activity.isGenericOrPhoneOnly(activity.currentName, cleanPhone) && directPhonebookName.value.isNullOrBlank()

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TronHudCaption(
                when (state) {
                    CallScreenState.RINGING -> if (activity.callType == "OUTGOING") "Calling…" else "Incoming call · SIM ${activity.currentSimSlot}"
                    CallScreenState.ACTIVE -> if (isHeld) "On hold" else formatSeconds(durationSeconds)
                    CallScreenState.DISCONNECTED -> if (activity.callType == "MISSED") "Missed call" else "Call ended"
                }
            )
            if (callerEntityState.value != null) ComposableSingletonsCallActivityKt.whoCallerCloudBadge()
            TronSecureLinkCallerFigure(bitmap = null, displayName = shownName, phoneNumber = PhoneNumberNormalizer.formatDisplay(cleanPhone))
            Text(shownName, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Text(PhoneNumberNormalizer.formatDisplay(cleanPhone), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (activity.currentIsSpam) Text("Reported as spam", color = TronRed, fontWeight = FontWeight.Bold)

            val research = suggestedCallerResearch.value
            if (unknownCaller && research?.displayName != null && !suggestedCallerDismissed.value) {
                Text("Possibly ${research.displayName}", modifier = Modifier.padding(top = 8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        val name = research.displayName
                        activity.setCallerName(cleanPhone, name)
                        scope.launch { activity.persistSuggestedName(cleanPhone, name) }
                    }, content = ComposableSingletonsCallActivityKt.useThisNameLabel)
                    OutlinedButton(onClick = { suggestedCallerDismissed.value = true }, content = ComposableSingletonsCallActivityKt.notThisOneLabel)
                }
            } else if (unknownCaller && IncomingCallIdentity.isUsableNumber(cleanPhone)) {
                Box(Modifier.clickable { showSuggestName = true }) { ComposableSingletonsCallActivityKt.suggestNamePrompt() }
            }
            Spacer(Modifier.height(16.dp))

            when (state) {
                CallScreenState.RINGING -> RingingControls(activity)
                CallScreenState.ACTIVE -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TronNeonActionPill(
                            text = if (isMuted) "Unmute" else "Mute",
                            onClick = { CallManager.toggleMute() },
                            color = TronGold,
                            active = isMuted,
                            icon = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        )
                        TronNeonActionPill(
                            text = if (route == AudioRouteType.SPEAKER) "Speaker on" else "Speaker",
                            onClick = { CallManager.toggleSpeaker() },
                            color = TronGold,
                            active = route == AudioRouteType.SPEAKER,
                            icon = Icons.Default.VolumeUp,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The boost choice is kept, so the next call starts with it (updateAudioBoost).
                        TronNeonActionPill(
                            text = if (isBoosted) "Boost on" else "Boost",
                            onClick = {
                                val on = CallManager.toggleAudioBoost(activity)
                                CallManager.setAudioBoost(on)
                                CallAudioBoostPreference.setEnabled(activity, on)
                            },
                            color = TronGold,
                            active = isBoosted,
                        )
                        TronNeonActionPill(
                            text = "Audio: " + route.name.lowercase().replace('_', ' '),
                            onClick = { CallManager.cycleAudioRoute() },
                            color = TronGold,
                        )
                    }
                    if (liveCallCount >= 2 && !hasCallWaiting.value) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { CallManager.swapCalls() }, content = ComposableSingletonsCallActivityKt.swapCallsLabel)
                            OutlinedButton(onClick = { CallManager.mergeCalls() }, content = ComposableSingletonsCallActivityKt.mergeCallsLabel)
                        }
                    }
                    if (showKeypad) {
                        InCallKeypad(onHide = { showKeypad = false })
                    }
                    TronCallControlCluster(
                        keypadActive = showKeypad,
                        holdActive = isHeld,
                        onKeypad = { showKeypad = !showKeypad },
                        onAddCall = { showAddCall = true },
                        onHold = { CallManager.toggleHold() },
                        onEndCall = { CallManager.hangUpCall(activity) },
                        onWhatsApp = { activity.openWhatsApp(cleanPhone, business = false) },
                        onWhatsAppBusiness = { activity.openWhatsApp(cleanPhone, business = true) },
                        onTouchGuard = { CallManager.toggleTouchLock() },
                    )
                }
                CallScreenState.DISCONNECTED -> PostCallSummary(activity, cleanPhone, shownName, callerEntityState, postCallPanelOpen, ratingSubmitted)
            }
        }

        if (hasCallWaiting.value && state != CallScreenState.DISCONNECTED) {
            val waitingPhone by CallManager.waitingCallerPhone.collectAsState()
            val waitingName by CallManager.waitingCallerName.collectAsState()
            val waitingSlot by CallManager.waitingSimSlot.collectAsState()
            val waitingSpam by CallManager.waitingIsSpam.collectAsState()
            val isConference by CallManager.isConference.collectAsState()
            CallWaitingScreen(
                waitingPhone, waitingName, waitingSlot, waitingSpam,
                cleanPhone, shownName, durationSeconds, isHeld, liveCallCount >= 2, isConference,
                onHoldAndAnswer = { CallManager.holdActiveAndAnswerWaiting() },
                onMerge = { CallManager.mergeActiveAndWaiting() },
                onDecline = { CallManager.rejectWaitingCall() },
                onEndAndAnswer = { CallManager.endActiveAndAnswerWaiting() },
                onSuggestName = { phone, name -> scope.launch { CallerNameSuggester(name, phone, activity)() } },
            )
        }

        if (isTouchLocked || activity.nearEar) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (activity.nearEar) 1f else 0.35f))
                    .pointerInput(Unit) { consumePointerEvents() }
            )
            if (isTouchLocked && !activity.nearEar) {
                TronNeonActionPill(
                    text = "Unlock touch",
                    onClick = { CallManager.setTouchLock(false) },
                    color = TronGold,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
                )
            }
        }
    }

    if (showSuggestName) {
        SuggestNameDialog(
            phone = cleanPhone,
            name = activity.currentName,
            onDismiss = { showSuggestName = false },
            onConfirm = { phone, name ->
                showSuggestName = false
                scope.launch { CallerNameSuggester(name, phone, activity)() }
            },
        )
    }
    activity.simChoiceCall?.let { call ->
        // The phone waits for the person to pick the SIM the call goes out on.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Call with which SIM?") },
            confirmButton = { TextButton(onClick = { activity.callOnSim(call, 1) }) { Text("SIM 1") } },
            dismissButton = { TextButton(onClick = { activity.callOnSim(call, 2) }) { Text("SIM 2") } },
        )
    }
    if (showAddCall) {
        AddCallDialog(
            onDismiss = { showAddCall = false },
            onCall = { number ->
                showAddCall = false
                CallManager.placeOutgoingCall(activity, number)
            },
        )
    }
}

@Composable
private fun RingingControls(activity: CallActivity) {
    if (activity.callType == "OUTGOING") {
        TronNeonActionPill(text = "End call", onClick = { CallManager.hangUpCall(activity) }, color = TronRed, icon = Icons.Default.CallEnd)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        TronNeonActionPill(
            text = "Decline",
            onClick = {
                activity.stopRingtone()
                CallManager.hangUpCall(activity)
            },
            color = TronRed,
            icon = Icons.Default.CallEnd,
        )
        TronNeonActionPill(
            text = "Answer",
            onClick = {
                activity.stopRingtone()
                CallManager.answerCall(activity)
            },
            color = Color(0xFF22C55E),
            icon = Icons.Default.Call,
        )
    }
}

/** Dial pad that sends each pressed key as a DTMF tone. */
@Composable
private fun InCallKeypad(onHide: () -> Unit) {
    var typed by remember { mutableStateOf("") }
    DisposableEffect(Unit) { KeypadVisibilityDisposableEffect { visible -> if (!visible) CallManager.stopDtmf() } }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(typed, fontSize = 24.sp)
        listOf("123", "456", "789", "*0#").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { key ->
                    OutlinedButton(onClick = {
                        typed += key
                        CallManager.playDtmf(key)
                        CallManager.stopDtmf()
                    }) { Text(key.toString(), fontSize = 20.sp) }
                }
            }
        }
        TextButton(onClick = onHide, content = ComposableSingletonsCallActivityKt.closePadLabel)
    }
}

@Composable
private fun AddCallDialog(onDismiss: () -> Unit, onCall: (String) -> Unit) {
    var number by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = {
            OutlinedTextField(
                value = number,
                onValueChange = { number = it },
                placeholder = ComposableSingletonsCallActivityKt.phoneNumberPlaceholder,
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = { onCall(number.replace(CALL_DIGIT_STRIP_REGEX, "")) },
                enabled = number.replace(CALL_DIGIT_STRIP_REGEX, "").isNotBlank(),
                content = ComposableSingletonsCallActivityKt.callButtonLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCallActivityKt.dimCancelLabel) },
    )
}

/** After the call: call back, rating with a comment, spam report, favourite and save contact. */
@Composable
private fun PostCallSummary(
    activity: CallActivity,
    cleanPhone: String,
    shownName: String,
    callerEntityState: androidx.compose.runtime.MutableState<CallerEntity?>,
    postCallPanelOpen: androidx.compose.runtime.MutableState<Boolean>,
    ratingSubmitted: androidx.compose.runtime.MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    var stars by remember { mutableFloatStateOf(0f) }
    val messaging = PostCallMessaging.actionsFor(cleanPhone, CallManager.lastCompletedCallPhone.value)
    val caller = callerEntityState.value
    val knownNumber = IncomingCallIdentity.isUsableNumber(cleanPhone)

    Text(
        when (activity.callEndReason) {
            CallEndReason.DECLINED -> "Call declined"
            CallEndReason.NO_SERVICE -> "No service"
            CallEndReason.NO_SIM -> "No SIM"
            else -> "Call ended"
        } + if (activity.endedCallSeconds > 0) " · ${formatSeconds(activity.endedCallSeconds)}" else "",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (knownNumber) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            (1..5).forEach { star ->
                Text(
                    if (star <= stars) "★" else "☆",
                    fontSize = 28.sp,
                    color = TronGold,
                    modifier = Modifier.clickable {
                        stars = star.toFloat()
                        postCallPanelOpen.value = true
                    },
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TronNeonActionPill(
                text = if (caller?.isFavorite == true) "Favourite" else "Add favourite",
                onClick = { scope.launch { activity.toggleFavoriteFromCall(cleanPhone, caller?.isFavorite != true, shownName, callerEntityState) } },
                color = TronGold,
                active = caller?.isFavorite == true,
                icon = if (caller?.isFavorite == true) Icons.Default.Star else Icons.Default.StarBorder,
            )
            TronNeonActionPill(
                text = "Report spam",
                onClick = { scope.launch { reportCallerSpam(activity, cleanPhone, shownName) } },
                color = TronRed,
            )
        }
        if (!activity.isCallerNameFor(cleanPhone) || activity.isGenericOrPhoneOnly(activity.currentName, cleanPhone) || caller?.isContact != true) {
            TextButton(onClick = { scope.launch { CallerContactSaver(activity, shownName, cleanPhone)(activity.activityScope) } }) {
                Text("Save contact")
            }
        }
        if (messaging.numberToOpen != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (messaging.whatsApp) TextButton(onClick = { activity.openWhatsApp(messaging.numberToOpen, business = false) }) { Text(PostCallMessaging.WHATSAPP_ACTION) }
                if (messaging.whatsAppBusiness) TextButton(onClick = { activity.openWhatsApp(messaging.numberToOpen, business = true) }) { Text(PostCallMessaging.WHATSAPP_BUSINESS_ACTION) }
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(top = 12.dp)) {
        if (knownNumber) {
            Button(onClick = {
                CallManager.placeOutgoingCall(activity, cleanPhone, activity.currentSimSlot, shownName)
            }, content = ComposableSingletonsCallActivityKt.callBackLabel)
        }
        OutlinedButton(onClick = { activity.returnToAppHome() }, content = ComposableSingletonsCallActivityKt.doneLabel)
    }

    if (postCallPanelOpen.value) {
        var comment by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { postCallPanelOpen.value = false },
            title = { Text("★".repeat(stars.toInt()), color = TronGold) },
            text = {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    placeholder = ComposableSingletonsCallActivityKt.callerNotePlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            confirmButton = {
                Button(onClick = {
                    postCallPanelOpen.value = false
                    ratingSubmitted.value = true
                    scope.launch { submitCommentAndRating(activity, cleanPhone, stars, comment) }
                }, content = ComposableSingletonsCallActivityKt.submitLabel)
            },
            dismissButton = { TextButton(onClick = { postCallPanelOpen.value = false }, content = ComposableSingletonsCallActivityKt.dimSemiBoldCancelLabel) },
        )
    }
}

/** "02:05" for 125 seconds; minutes are not wrapped into hours. */
private fun formatSeconds(total: Int): String = "%02d:%02d".format(total / 60, total % 60)
