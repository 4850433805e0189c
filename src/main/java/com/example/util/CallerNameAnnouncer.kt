/*
 * Announces an incoming caller's name aloud through a text-to-speech engine and repeats it while
 * the phone rings. init starts the engine once and sets up the voice on an IO scope. It then
 * completes engineReady and releases every waiter, whether start-up succeeded, failed or timed
 * out. announceIncomingCaller records the name through the shared state and, once init reports
 * back, runs a main-thread loop that speaks each cycle while isRinging holds. speak chooses the
 * audio route from whether a call is active, and cancelAnnouncement undoes the loop, the speech
 * and both audio paths.
 */
package com.example.util

import android.content.Context
import android.speech.tts.TextToSpeech
import com.example.CallManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object CallerNameAnnouncer {
    /**
     * Runs the announcement loop and the ready callbacks; SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Voice setup and the start-up timeout run here, away from the main thread.
     */
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var tts: TextToSpeech? = null

    private const val ENGINE_READY_TIMEOUT_MS = 6000L
    private const val FIRST_SYLLABLE_GUARD_MS = 180L
    /**
     * With an engine already ready, the first phrase starts about 180 ms after init reports back,
     * then every 4.5 s after each speak call returns: roughly 0.18 s, 4.68 s, 9.18 s.
     */
    private const val REPEAT_INTERVAL_MS = 4_500L
    private const val TAG = "CallerNameAnnouncer"

    @Volatile
    private var waitingForReady: (() -> Unit)? = null

    private val fallbackLocale = Locale("en", "IN")

    @Volatile
    private var isInitialized = false
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var lastRoute: VenomVoiceSelection.Route? = null

    /**
     * Keeps the recorded caller details; currentCallerName mirrors the name it returns.
     */
    private val state = CallerAnnouncementState()
    @Volatile
    private var currentCallerName: String? = null
    @Volatile
    private var isRinging: Boolean = false

    /**
     * The engine's voices, the voice chosen for announcements and whether the network was
     * available when the voice was set up.
     */
    @Volatile private var voiceOptions: List<VenomVoiceSelection.Option> = emptyList()
    @Volatile private var homeVoice: VenomVoiceSelection.Option? = null
    @Volatile private var online = false

    /**
     * Completed once the engine has finished starting - whether it succeeded or not.
     */
    private val engineReady = CompletableDeferred<Unit>()

    /**
     * If an engine already exists, onReady runs at once when initialized, otherwise it is parked
     * in waitingForReady.
     */
    fun init(context: Context, onReady: (() -> Unit)? = null) {
        if (tts != null) {
            if (isInitialized) {
                onReady?.invoke()
            } else {
                waitingForReady = onReady
            }
            return
        }
        // Success, failure, timeout and exception can all reach reportReady; the flag lets only
        // the first run onReady, while any parked waiter runs on the next report.
        val reported = AtomicBoolean(false)
        fun reportReady() {
            val first = reported.compareAndSet(false, true)
            val pending = waitingForReady
            waitingForReady = null
            if (first) onReady?.invoke()
            pending?.invoke()
        }
        try {
            val applicationContext = context.applicationContext
            appContext = applicationContext

            // tts is set from the return value and again in the callback, so a non-null tts marks
            // start-up in progress for later init calls.
            tts = VenomVoiceEngine.createEngine(applicationContext) { loaded, status ->
                if (status == TextToSpeech.SUCCESS && loaded != null) {
                    tts = loaded
                    engineScope.launch {
                        configureTtsVoice()
                        // isInitialized turns true only after the voice is configured, so speak
                        // stays silent until then.
                        isInitialized = true
                        SafeLog.d(TAG, "The voice is ready")
                        // Completion and callbacks move to Main, where the announcement loop and
                        // onReady run.
                        withContext(Dispatchers.Main) {
                            engineReady.complete(Unit)
                            reportReady()
                        }
                    }
                } else {
                    SafeLog.e(
                        TAG,
                        "The voice engine did not start (status $status) - the caller name " +
                            "cannot be announced until a text-to-speech engine is available"
                    )
                    isInitialized = false
                    // The engine that failed to start is closed and dropped.
                    loaded?.runCatching { shutdown() }
                        ?.onFailure { SafeLog.w(TAG, "The voice engine could not be closed", it) }
                    // Clearing tts lets a later init call create a new engine.
                    tts = null
                    // Waiters are released on failure too; the loop then runs with isInitialized
                    // false and says nothing.
                    scope.launch {
                        engineReady.complete(Unit)
                        reportReady()
                    }
                }
            }
            // The engine starts asynchronously. If it has not reported back in time, waiters are
            // released and the announcement keeps checking each cycle until the engine is ready.
            engineScope.launch {
                delay(ENGINE_READY_TIMEOUT_MS)
                // If the engine is not ready yet, waiters are released now; a later success calls
                // reportReady again, which the flag keeps from running onReady twice.
                if (!isInitialized) {
                    SafeLog.w(
                        TAG,
                        "The voice engine did not report back in time - the announcement keeps " +
                            "trying and will speak as soon as the voice is ready"
                    )
                    withContext(Dispatchers.Main) { reportReady() }
                }
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "Error initializing TextToSpeech", e)
            // Callers still get their callback when creation throws, so nothing waits forever.
            reportReady()
        }
    }

    fun updateCallerName(name: String?, phone: String? = null) {
        // Replaces the name mid-ring; the loop reads it on its next cycle.
        currentCallerName = state.updateName(name, phone)
    }

    /**
     * Picks the announcement voice from the engine's voices, the preferred locale and the
     * chosen voice id, falling back to a supported English locale when none fits.
     */
    internal suspend fun configureTtsVoice() {
        val engine = tts ?: return
        try {
            val context = appContext ?: return
            val options = VenomVoiceEngine.optionsOf(engine)
            // The network state is stored with the options so speak hands speakText the same view
            // used to choose the voice.
            val online = VenomVoiceEngine.networkAvailable(context)
            voiceOptions = options
            this.online = online

            val choice = VenomVoiceSelection.choose(
                options = options,
                preferredLocale = VenomVoiceEngine.preferredLocale(),
                networkAvailable = online,
                chosenId = VenomAiEngine.loadChosenVoiceId(context),
                fallbackLocale = fallbackLocale.toLanguageTag(),
            )
            // A chosen voice is applied and kept as homeVoice; with no choice only a locale and
            // the default tone are set, and homeVoice keeps any earlier value.
            if (choice != null) {
                VenomVoiceEngine.apply(engine, choice, VenomVoiceSelection.DEFAULT_TONE)
                homeVoice = choice
                SafeLog.d(TAG, "The voice in use for announcements: ${choice.engineName}")
            } else {
                // No voice could be chosen - fall back to a locale the engine supports.
                if (engine.isLanguageAvailable(fallbackLocale) >= TextToSpeech.LANG_AVAILABLE) {
                    engine.language = fallbackLocale
                } else {
                    val enIN = Locale.forLanguageTag("en-IN")
                    if (engine.isLanguageAvailable(enIN) >= TextToSpeech.LANG_AVAILABLE) {
                        engine.language = enIN
                    } else {
                        engine.language = Locale.ENGLISH
                    }
                }
                VenomVoiceEngine.applyTone(engine, VenomVoiceSelection.DEFAULT_TONE)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The voice could not be set up: ${e.message}")
        }
    }

    fun announceIncomingCaller(context: Context, callerName: String?, phone: String?) {
        cancelAnnouncement()
        // Cancelling first clears isRinging and the old name so only one loop runs; the trimmed
        // name is then recorded.
        currentCallerName = state.beginCall(callerName?.trim(), phone)
        isRinging = true

        init(context) {
            // Any loop from an earlier callback is replaced; stored so cancelAnnouncement can end
            // the loop.
            announcementJob?.cancel()
            announcementJob = scope.launch {
                // Short pause before the first phrase begins.
                delay(FIRST_SYLLABLE_GUARD_MS)

                // Bounded wait for the same ready signal init uses; if the engine never
                // reports, the announcement simply tries again on the next speak cycle.
                withTimeoutOrNull(ENGINE_READY_TIMEOUT_MS) { engineReady.await() }

                // The loop ends when cancelled or when isRinging is cleared, at the latest after
                // the current delay.
                while (isActive && isRinging) {
                    if (isInitialized) {
                        // Reading the name each cycle lets updateCallerName or clearCallerName
                        // change what is said while ringing.
                        val speakingName = VenomPronunciation.personName(currentCallerName)
                        speak(CallerAnnouncementSpeech.announcementText(speakingName))
                    }
                    delay(REPEAT_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Says [sampleName] once with the current voice, then calls [onDone].
     */
    fun testAnnouncement(context: Context, sampleName: String = "Rahul Sharma", onDone: (() -> Unit)? = null) {
        // Ends any ringing loop first so the sample is not interleaved with a real announcement.
        stop()
        init(context)
        scope.launch {
            // The test shares the ready signal and its bounded wait with the ringing loop.
            withTimeoutOrNull(ENGINE_READY_TIMEOUT_MS) { engineReady.await() }
            if (isInitialized) {
                speak(CallerAnnouncementSpeech.announcementText(sampleName))
            }
            // Step aside once the sentence has been given its time to be heard.
            delay(2500L)
            onDone?.invoke()
        }
    }

    private fun speak(text: String) {
        val engine = tts ?: return
        if (!isInitialized) return

        // The route depends on whether a call is active.
        val callActive = try {
            // If reading the call state throws, speech is routed as if no call were active.
            CallManager.isCallActive.value
        } catch (e: Exception) {
            false
        }
        try {
            val deliveryRoute = VenomVoiceSelection.routeFor(callActive, true)
            appContext?.let { context ->
                if (deliveryRoute == VenomVoiceSelection.Route.IN_CALL) {
                    AudioBoostManager.prepareVoicePath(context)
                } else {
                    AudioBoostManager.prepareAnnouncementPath(context)
                }
            }

            if (lastRoute != deliveryRoute) {
                engine.setAudioAttributes(VenomVoiceEngine.audioAttributes(deliveryRoute))
                lastRoute = deliveryRoute
            }

            // Volume is worked out on every speak, so it follows the boost state at that moment.
            val volume = AudioBoostPolicy.speechVolume(boostApplied = AudioBoostManager.isBoostActive())
            val status = VenomVoiceEngine.speakText(
                tts = engine,
                text = text,
                options = voiceOptions,
                homeVoice = homeVoice,
                networkAvailable = online,
                route = deliveryRoute,
                tone = VenomVoiceSelection.DEFAULT_TONE,
                volume = volume,
                utterancePrefix = "whocaller_announcement",
            )
            // Only an ERROR status is logged; the loop still tries again next cycle.
            if (status == TextToSpeech.ERROR) {
                SafeLog.e(TAG, "The text-to-speech engine refused the announcement")
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to speak the caller announcement", e)
        }
    }

    fun stop() {
        cancelAnnouncement()
    }

    /** Clears any recorded caller name without stopping the ringing loop */
    fun clearCallerName() {
        state.forget()
        // The state and the mirrored name are cleared together so a later update does not bring
        // back the old name.
        currentCallerName = null
    }

    private fun cancelAnnouncement() {
        // Clearing isRinging and cancelling the job before stopping tts keeps the loop from
        // queueing another phrase.
        isRinging = false
        currentCallerName = null
        announcementJob?.cancel()
        announcementJob = null
        try {
            tts?.stop()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Could not stop the running announcement", e)
        }
        // Both paths are released since either may have been prepared by speak.
        appContext?.let { context ->
            AudioBoostManager.releaseAnnouncementPath(context)
            AudioBoostManager.releaseVoicePath(context)
        }
    }

    /**
     * Replaced on each announcement and cleared by cancelAnnouncement.
     */
    private var announcementJob: Job? = null
}
