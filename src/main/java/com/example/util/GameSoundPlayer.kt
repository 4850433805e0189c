/*
 * Turns game events into short synthesized sound effects played through Android AudioTrack.
 * Construction starts a worker HandlerThread and queues prepareSounds, which renders each effect's
 * note list to PCM with buildPcm and loads it into one static track per effect id. Because the
 * worker runs posted jobs in order, every playSound queued later runs after that preparation. play
 * decides on the caller's thread, under lock, whether the effect is muted or throttled, records
 * the time, then posts playback to the worker. release marks the player released, closes the
 * tracks and quits the worker, after which play does nothing.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import kotlin.math.sin

/**
 * Plays the puzzle game's sound feedback from synthesized tones — no sound files
 * shipped with the app. Swap a match, a cascade, a win, and the board chirps and
 * chimes.
 *
 * Everything heavy happens off the main thread: the worker thread builds every
 * effect's PCM buffer once and fills a static [AudioTrack], so playing an effect is
 * a volume update plus a head reset, never synthesis. Playing a sound never throws
 * into the game loop — a phone whose audio output cannot be opened leaves the
 * player quietly silent but still playing, and the mute state keeps working and
 * persisting either way.
 */
class GameSoundPlayer(
    context: Context,
) {
    /**
     * The application context is kept so the player holds no reference to a shorter-lived context
     * passed in.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    /**
     * The worker thread is started at construction and serves every later job until release quits
     * it.
     */
    private val workerThread = HandlerThread(WORKER_THREAD_NAME).apply { start() }
    private val worker = Handler(workerThread.looper)

    /** Guards [tracks], [lastPlayedAt] and [released] across the two threads. */
    private val lock = Any()
    /**
     * Maps an effect id to its prepared static track. The worker fills it during preparation and
     * release empties it; an id with no entry plays nothing.
     */
    private val tracks = HashMap<Int, AudioTrack>()
    /**
     * Maps an effect id to the elapsedRealtime millisecond at which play last let it through. It
     * is read and written only inside lock.
     */
    private val lastPlayedAt = HashMap<Int, Long>()

    /**
     * playSound reads this without the lock, so volatile makes a release on another thread visible
     * there. It is set only once, inside lock.
     */
    @Volatile
    private var released = false

    /** While true, effects neither play nor build up throttle history. */
    @Volatile
    @get:JvmName("isMuted")
    var muted: Boolean = preferences.getBoolean(KEY_SOUND_MUTED, false)
        set(value) {
            // The value is saved asynchronously with apply and becomes the initial mute state the
            // next time a player is built.
            field = value
            preferences.edit().putBoolean(KEY_SOUND_MUTED, value).apply()
        }

    /** Master volume, applied on top of every effect's own balance. */
    @Volatile
    var masterVolume = 1f
        set(value) {
            // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
        }

    init {
        // Preparation is queued first, so it runs before any playback job posted later on the same
        // worker.
        worker.post { prepareSounds() }
    }

    /**
     * Play the effect for [event] through the static track for its category,
     * unless muted or the same effect just played. Never throws.
     */
    fun play(event: GameSoundEvent?) {
        // Null and BOUNCE both map to the default effect.
        val effectId = effectIdFor(event)
        // elapsedRealtime is monotonic, so changes to the wall clock do not disturb throttling.
        val nowMs = SystemClock.elapsedRealtime()
        val shouldPlay = synchronized(lock) {
            // Checking and recording under one lock lets only one of two near-simultaneous calls
            // for the same effect through. A dropped call records nothing, so it does not extend
            // the window: after a play at 1000 ms, a call at 1060 is dropped and a call at 1120
            // plays.
            if (released || muted || isThrottled(effectId, nowMs, lastPlayedAt)) {
                false
            } else {
                lastPlayedAt[effectId] = nowMs
                true
            }
        }
        // The worker may still drop this job if no track was built for the effect or the volume
        // works out to zero.
        if (shouldPlay) worker.post { playSound(effectId) }
    }

    /** Stop every track and let the worker thread finish its current job and exit. */
    fun release() {
        // The tracks are swapped out under the lock and closed outside it, which keeps AudioTrack
        // calls out of the critical section. A second call returns early.
        val tracksToClose = synchronized(lock) {
            if (released) return
            released = true
            val set = tracks.values.toList()
            tracks.clear()
            set
        }
        // Each track is closed in its own try, so one failing track does not stop the others from
        // being released.
        for (track in tracksToClose) {
            try {
                track.stop()
                track.release()
            } catch (cause: Exception) {
                SafeLog.w(LOG_TAG, "A game sound could not be closed cleanly", cause)
            }
        }
        // quitSafely lets messages that are already due run and drops later ones. Any queued
        // playSound that still runs checks released first and returns at once.
        workerThread.quitSafely()
    }

    /** Runs on the worker thread: build all the PCM and load it into static tracks. */
    private fun prepareSounds() {
        // Each effect is built in its own try, so a failure on one leaves the others playable.
        for ((effectId, segments) in GAME_EFFECT_SEGMENTS) {
            try {
                val track = createTrack(buildPcm(segments))
                if (track == null) {
                    SafeLog.w(LOG_TAG, "This phone will not hold one of the game sounds, the rest still play")
                    continue
                }
                // Only tracks that were fully created and filled reach the shared map.
                val kept = synchronized(lock) {
                    if (!released) tracks[effectId] = track
                    !released
                }
                if (!kept) {
                    track.release()
                    return
                }
            } catch (cause: Exception) {
                SafeLog.e(LOG_TAG, "A game sound could not be prepared on this phone, it stays quiet", cause)
            }
        }
    }

    /** Runs on the worker thread; a dropped event is quieter than a crash. */
    private fun playSound(effectId: Int) {
        // This is checked again because release may have run between play and this job.
        if (released) return
        val track = synchronized(lock) { tracks[effectId] } ?: return
        // Mute and master volume are read at play time, so changes made after play was called
        // still take effect. For example, MATCH at master 0.5 plays at 0.80 × 0.5 = 0.4.
        val volume = volumeFor(effectId, muted, masterVolume)
        if (volume <= 0f) return
        try {
            track.setVolume(volume)
            // A static track that is still playing is stopped first, so a repeat restarts the
            // effect from its beginning instead of being ignored.
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.stop()
            track.setPlaybackHeadPosition(0)
            track.play()
        } catch (cause: Exception) {
            SafeLog.w(LOG_TAG, "A game sound could not be played on this phone, the game carries on", cause)
        }
    }

    /** Opens a static game-sonification track of exactly [samples], or null if none can be. */
    private fun createTrack(samples: ShortArray): AudioTrack? {
        // An empty buffer, such as the one from an effect id with no segments, gets no track.
        if (samples.isEmpty()) return null
        val minBufferBytes = AudioTrack.getMinBufferSize(
            GAME_SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive result is an error code from getMinBufferSize, meaning this output format
        // cannot be used.
        if (minBufferBytes <= 0) return null
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setSampleRate(GAME_SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // In static mode the buffer must hold the whole effect, at 2 bytes per 16-bit mono sample,
        // and never less than the device minimum. The WIN effect is 23,814 samples, so its buffer
        // is 47,628 bytes.
        val track = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(samples.size * 2, minBufferBytes))
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // A track that failed to initialize is released at once so it does not keep its native
        // resources.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            return null
        }
        // A static track needs its full data written before play, so a short write is treated as a
        // failure.
        if (track.write(samples, 0, samples.size) != samples.size) {
            track.release()
            return null
        }
        return track
    }

    companion object {
        /** Suppression window for repeats of the same effect. */
        const val THROTTLE_WINDOW_MS = 100L

        /**
         * Effect ids are the keys of tracks, lastPlayedAt and the segment table; they only need to
         * be distinct.
         */
        const val EFFECT_SWAP = 1
        const val EFFECT_MATCH = 2
        const val EFFECT_CASCADE = 3
        const val EFFECT_WIN = 4
        const val EFFECT_GAME_OVER = 5
        const val EFFECT_DEFAULT = 6

        /** Pure mapping, unit-testable off-device. */
        fun effectIdFor(event: GameSoundEvent?): Int = when (event) {
            GameSoundEvent.SWAP -> EFFECT_SWAP
            GameSoundEvent.MATCH -> EFFECT_MATCH
            GameSoundEvent.CASCADE -> EFFECT_CASCADE
            GameSoundEvent.WIN -> EFFECT_WIN
            GameSoundEvent.GAME_OVER -> EFFECT_GAME_OVER
            GameSoundEvent.BOUNCE -> EFFECT_DEFAULT
            null -> EFFECT_DEFAULT
        }

        /**
         * Pure throttle decision, unit-testable off-device. Mute alone decides
         * nothing here — the throttle only answers "did this effect just play",
         * which is what makes it unit-testable without touching audio hardware.
         */
        fun isThrottled(
            effectId: Int,
            nowMs: Long,
            lastPlayedAt: Map<Int, Long>,
            windowMs: Long = THROTTLE_WINDOW_MS,
        ): Boolean {
            // An effect that has never played is not throttled.
            val last = lastPlayedAt[effectId] ?: return false
            val elapsed = nowMs - last
            // Only gaps from 0 to windowMs - 1 throttle. With the default window, a repeat after
            // 99 ms is dropped, one after 100 ms plays, and a negative gap also plays.
            return elapsed in 0 until windowMs
        }

        /** Per-effect base balance before the master volume. */
        fun baseVolumeFor(effectId: Int): Float = when (effectId) {
            // Ids not listed here, EFFECT_DEFAULT among them, take the else level of 0.40.
            EFFECT_SWAP -> 0.45f
            EFFECT_MATCH -> 0.80f
            EFFECT_CASCADE -> 0.75f
            EFFECT_WIN -> 0.90f
            EFFECT_GAME_OVER -> 0.70f
            else -> 0.40f
        }

        /**
         * Pure mapping from mute + master volume to an [AudioTrack] play volume:
         * zero while muted, otherwise [baseVolumeFor] scaled by the master volume
         * and clamped into `[0, 1]`.
         */
        fun volumeFor(effectId: Int, muted: Boolean, masterVolume: Float): Float {
            if (muted) return 0f
            // Master is clamped again because callers of this function may pass any float, not
            // only the setter's clamped value.
            val master = masterVolume.coerceIn(0f, 1f)
            return (baseVolumeFor(effectId) * master).coerceIn(0f, 1f)
        }

        /**
         * The whole load decision in one place: should an effect play *right now*.
         * Composes mute, volume and throttle.
         */
        fun shouldPlay(
            effectId: Int,
            muted: Boolean,
            nowMs: Long,
            lastPlayedAt: Map<Int, Long>,
            masterVolume: Float,
            windowMs: Long = THROTTLE_WINDOW_MS,
        ): Boolean = !muted &&
            volumeFor(effectId, muted, masterVolume) > 0f &&
            !isThrottled(effectId, nowMs, lastPlayedAt, windowMs)

        /** Per-effect tone sequence. Pure data, unit-testable off-device. */
        fun segmentsFor(effectId: Int): List<GameToneSegment> =
            GAME_EFFECT_SEGMENTS[effectId].orEmpty()

        /**
         * Renders [segments] into 16-bit mono PCM at [sampleRate]. Pure — no
         * Android dependency — with an envelope that keeps every note click-free.
         */
        fun buildPcm(segments: List<GameToneSegment>, sampleRate: Int = GAME_SAMPLE_RATE): ShortArray {
            // Each segment contributes durationMs × sampleRate / 1000 samples, rounded down, and a
            // negative duration counts as zero. At 44,100 Hz a 70 ms note is 3,087 samples.
            val totalSamples = segments.sumOf { segment ->
                (segment.durationMs.coerceAtLeast(0) * sampleRate) / 1000
            }
            val buffer = ShortArray(totalSamples)
            val twoPi = 2.0 * Math.PI
            // A short attack keeps the note from starting with a click, a longer release
            // lets it fade out instead of being cut off mid-wave.
            val attackSamples = maxOf(1, (sampleRate * 0.006).toInt())
            // At 44,100 Hz the attack is 264 samples and the release 1,323. Both are at least one
            // sample, so the envelope divisions never divide by zero.
            val releaseSamples = maxOf(1, (sampleRate * 0.030).toInt())
            var offset = 0
            for (segment in segments) {
                // This uses the same formula as totalSamples, so the segments fill the buffer
                // exactly.
                val length = (segment.durationMs.coerceAtLeast(0) * sampleRate) / 1000
                for (k in 0 until length) {
                    if (offset >= buffer.size) break
                    val envelope = when {
                        k < attackSamples -> k.toFloat() / attackSamples
                        // In a 3,087-sample note the release covers k above 1,764 and falls to
                        // 1/1,323 on the last sample. In a note shorter than attack plus release,
                        // the attack branch wins while it applies, and the release ramp is clamped
                        // into 0..1.
                        k > length - releaseSamples -> ((length - k).toFloat() / releaseSamples).coerceIn(0f, 1f)
                        else -> 1f
                    }
                    // Time restarts at zero for each segment, so every note begins at zero phase,
                    // exactly where the attack starts from silence.
                    val seconds = k.toDouble() / sampleRate
                    val fundamental = sin(twoPi * segment.frequencyHz * seconds)
                    val overtone = sin(twoPi * segment.frequencyHz * 2.0 * seconds)
                    // The weights sum to 1, so the waveform stays within -1..1 before amplitude
                    // and envelope scale it down.
                    val sample = (fundamental * 0.85 + overtone * 0.15) * segment.amplitude * envelope
                    // The sample is scaled to the 16-bit range and clamped, so a value just past
                    // full scale cannot wrap around.
                    buffer[offset] = (sample * Short.MAX_VALUE).toInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    offset++
                }
            }
            return buffer
        }
    }
}
