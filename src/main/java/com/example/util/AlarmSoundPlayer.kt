/*
 * Rings an alarm: picks a sound, plays it on the alarm stream after raising that stream to a
 * minimum level, buzzes, keeps the CPU awake and arranges its own cut-off. One shared object holds
 * every live handle, so start, stop and ensurePlaying are synchronized on it, and stop tears down
 * everything that start acquired. Playback tries a looping MediaPlayer first and falls back to a
 * Ringtone on the same URI. Vibration, the wake lock and the auto-stop timer run whether or not
 * any sound started. The playing flag blocks repeat starts, while ensurePlaying checks the real
 * player state instead.
 */
package com.example.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

/**
 * Plays the chosen alarm sound and buzzes the phone while an alarm rings.
 *
 * [start] is safe to call more than once: a repeat start while the sound is
 * already playing does nothing. [stop] releases the MediaPlayer, stops any
 * fallback ringtone, cancels the buzz, lets go of the wake lock and gives back
 * the audio focus.
 *
 * The sound is played through the alarm stream, and the alarm stream is raised
 * if it is set too low. If MediaPlayer cannot play the chosen sound, it is played
 * as a Ringtone instead; if that also fails, the phone still buzzes.
 * [ensurePlaying] restarts the sound only when it is not already going. The
 * sound stops by itself after [AlarmSoundPolicy.MAX_RING_MILLIS].
 *
 * While the alarm rings, every step is guarded so it can never crash the app.
 */
object AlarmSoundPlayer {

    private const val TAG = "AlarmSoundPlayer"

    /**
     * Waveform timings in milliseconds, starting with an off period: no delay, then three
     * one-second buzzes with half-second pauses between them. It is passed with repeat index 0, so
     * the whole pattern loops until it is cancelled.
     */
    private val ALARM_VIBRATION = longArrayOf(0L, 1000L, 500L, 1000L, 500L, 1000L)
    /**
     * The gentler loop used while a call is on: a half-second buzz, a half-second pause and a
     * half-second buzz, repeated from the start.
     */
    private val QUIET_VIBRATION = longArrayOf(0L, 500L, 500L, 500L)
    private const val WAKE_LOCK_TAG = "WhoCaller:AlarmSound"
    /**
     * Three minutes. The wake lock is acquired with this timeout, so it lets itself go even if
     * stop never runs.
     */
    private const val WAKE_LOCK_MILLIS = 3L * 60L * 1000L

    /**
     * Bound to the main looper, so the auto-stop runnable calls stop on the main thread whichever
     * thread called start.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The pending cut-off, kept so it can be removed. At most one is posted at a time, because
     * scheduling a new one first cancels the old one.
     */
    private var autoStop: Runnable? = null

    private var mediaPlayer: MediaPlayer? = null
    private var ringtoneFallback: Ringtone? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var audioManager: AudioManager? = null
    /**
     * Set to true only when a MediaPlayer or a Ringtone actually started. A buzz-only ring leaves
     * it false, so the next start tries the sound again.
     */
    @Volatile private var playing = false

    fun preferredUri(context: Context): Uri {
        // The tone Settings saved (UserPreferencesRepository, "venom_prefs"). Any failure while
        // reading is logged and treated as nothing saved.
        val saved = try {
            context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE)
                .getString("alarm_ringtone_uri", null)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen alarm sound could not be read: ${e.message}")
            null
        }
        // A blank saved value counts as unset. The system defaults are then tried from alarm to
        // ringtone to notification, ending at the settings alarm constant, so the result is never
        // null.
        return if (!saved.isNullOrBlank()) Uri.parse(saved)
        else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: Settings.System.DEFAULT_ALARM_ALERT_URI
    }

    @Synchronized
    fun start(context: Context, quiet: Boolean = false) {
        // Returns at once while a sound is live, so repeated calls do not stack players, buzzes or
        // timers.
        if (playing) return
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager = am
            // The stream is raised and focus is requested before any playback is attempted.
            unmuteAlarmStream(am)
            requestFocus(am)

            // FLAG_AUDIBILITY_ENFORCED asks the platform to keep the sound audible. The same
            // attributes are reused for the Ringtone fallback.
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build()
            val uri = preferredUri(context)
            var started = false
            // Kept in a local until it has started, so the field only ever points at a playing
            // player, and a failed player can be released right here.
            val candidate = MediaPlayer()
            try {
                candidate.setDataSource(context, uri)
                candidate.setAudioAttributes(attributes)
                candidate.isLooping = true
                // Only a quiet alarm changes the volume; any other alarm keeps the player's
                // default level.
                if (quiet) {
                    val volume = AlarmSoundPolicy.volumeFor(quiet)
                    candidate.setVolume(volume, volume)
                }
                // prepare is synchronous and blocks the calling thread while the source opens. A
                // failure in any of these steps lands in the catch below.
                candidate.prepare()
                candidate.start()
                mediaPlayer = candidate
                started = true
            } catch (e: Exception) {
                SafeLog.w(TAG, "The chosen alarm sound could not be played: ${e.message}")
                // The release has its own guard, so a second failure cannot escape and skip the
                // Ringtone fallback.
                try { candidate.release() } catch (e2: Exception) {
                    SafeLog.w(TAG, "The alarm sound could not be released: ${e2.message}")
                }
            }
            if (!started) {
                try {
                    // The same URI is tried again through RingtoneManager. getRingtone can return
                    // null, and then nothing is marked as started.
                    val fallback = RingtoneManager.getRingtone(context.applicationContext, uri)
                    if (fallback != null) {
                        fallback.audioAttributes = attributes
                        // Looping is set only from Android P, where the property exists. On
                        // earlier versions the fallback is not told to loop.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) fallback.isLooping = true
                        if (quiet) fallback.volume = AlarmSoundPolicy.volumeFor(quiet)
                        fallback.play()
                        ringtoneFallback = fallback
                        started = true
                    }
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The system alarm sound could not be played: ${e.message}")
                }
            }
            // Records whether any sound started; see the field for why false matters.
            playing = started

            // These steps run even when no sound started, so a silent ring still vibrates and
            // still ends by itself.
            vibrate(context)
            holdWakeLock(context)
            scheduleAutoStop()
            if (!started) {
                SafeLog.w(TAG, "The alarm is ringing without a sound. The phone refused to play it.")
            }
        } catch (e: Exception) {
            SafeLog.e(TAG, "The alarm sound could not be started: ${e.message}")
        }
    }

    @Synchronized
    fun ensurePlaying(context: Context, quiet: Boolean = false) {
        // Checks the players themselves rather than the playing flag, so a player that has stopped
        // on its own is noticed.
        if (isStillRinging()) return
        // stop clears playing first; without that, start would see the stale flag and return
        // without restarting. The monitor is reentrant, so calling the synchronized start from
        // here does not deadlock.
        stop()
        start(context, quiet)
    }

    private fun isStillRinging(): Boolean {
        // Either source counts as ringing. A query that throws is read as not ringing, which makes
        // ensurePlaying restart the sound.
        return try {
            (mediaPlayer?.isPlaying == true) || (ringtoneFallback?.isPlaying == true)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not be checked: ${e.message}")
            false
        }
    }

    private fun scheduleAutoStop() {
        // Any earlier cut-off is removed, so a restart gets a fresh ten-minute window counted from
        // now.
        cancelAutoStop()
        val runner = Runnable { stop() }
        autoStop = runner
        try {
            mainHandler.postDelayed(runner, AlarmSoundPolicy.MAX_RING_MILLIS)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not set its own limit: ${e.message}")
            // Cleared so that cancelAutoStop does not try to remove a runnable that was never
            // posted.
            autoStop = null
        }
    }

    private fun cancelAutoStop() {
        val runner = autoStop ?: return
        // The field is cleared before the removal, so the runnable is not tried again even if
        // removeCallbacks throws.
        autoStop = null
        try {
            mainHandler.removeCallbacks(runner)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not take its own limit back: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        // Each step has its own guard, so one failing release cannot leave the later ones (the
        // buzz, the wake lock or audio focus) held. With nothing started, this only clears fields
        // that are already null.
        cancelAutoStop()
        releasePlayer()
        try {
            ringtoneFallback?.stop()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm sound could not be stopped cleanly: ${e.message}")
        }
        ringtoneFallback = null
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm buzz could not be stopped cleanly: ${e.message}")
        }
        vibrator = null
        releaseWakeLock()
        abandonFocus()
        // Cleared last, so start can begin a new ring afterwards.
        playing = false
    }

    private fun releasePlayer() {
        // MediaPlayer.stop throws when the player is not in a playing state; release is still
        // attempted after it.
        try { mediaPlayer?.stop() } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm sound had already stopped: ${e.message}")
        }
        try { mediaPlayer?.release() } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm sound could not be released: ${e.message}")
        }
        mediaPlayer = null
    }

    private fun unmuteAlarmStream(am: AudioManager?) {
        try {
            // Lifts any mute first, because a muted stream stays silent at any level.
            am?.adjustStreamVolume(
                AudioManager.STREAM_ALARM,
                AudioManager.ADJUST_UNMUTE,
                0
            )
            // Without an AudioManager these defaults give max 7 and minimum 6, but every call
            // through am is then a no-op.
            val max = am?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 7
            val current = am?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 0
            // With max 15 the minimum is 13 (15 × 0.9 = 13.5, truncated). A stream at 10 is raised
            // to 13, a stream at 14 is left alone, and the level is never lowered. Flags 0 changes
            // the level without showing the volume panel.
            val minimum = AlarmSoundPolicy.alarmVolumeFor(max)
            if (current < minimum) {
                am?.setStreamVolume(AudioManager.STREAM_ALARM, minimum, 0)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm volume could not be raised: ${e.message}")
        }
    }

    private fun requestFocus(am: AudioManager?) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A transient focus request tagged as alarm audio.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .build()
                am?.requestAudioFocus(request)
            } else {
                // Before Android O, focus is requested by stream type with no listener.
                @Suppress("DEPRECATION")
                am?.requestAudioFocus(
                    null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not ask for the sound: ${e.message}")
        }
    }

    private fun abandonFocus() {
        try {
            // Uses the AudioManager that start saved. If start never ran or got no manager,
            // nothing is given back.
            val am = audioManager
            @Suppress("DEPRECATION")
            am?.abandonAudioFocus(null)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not give the sound back: ${e.message}")
        }
    }

    private fun vibrate(context: Context) {
        try {
            // Stored before the null check and before vibrating, so stop can cancel whatever buzz
            // was started.
            val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator = vib
            if (vib == null) return
            val inACall = isInACall(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the waveform from its first entry until cancel is called.
                // During a call the gentler pattern is used.
                val pattern = if (inACall) QUIET_VIBRATION else ALARM_VIBRATION
                vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(if (inACall) QUIET_VIBRATION else ALARM_VIBRATION, 0)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm could not buzz: ${e.message}")
        }
    }

    private fun isInACall(context: Context): Boolean {
        // A call counts as on if TelecomManager reports one (Android O and later) or the
        // TelephonyManager call state is anything other than idle, which includes ringing. Any
        // exception is read as no call, so the full pattern plays.
        return try {
            val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && telecom?.isInCall == true) ||
                telephony?.callState != TelephonyManager.CALL_STATE_IDLE
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not say whether a call is on: ${e.message}")
            false
        }
    }

    private fun holdWakeLock(context: Context) {
        try {
            val pm = (context.getSystemService(Context.POWER_SERVICE) as? PowerManager) ?: return
            val held = wakeLock
            // A lock that is already held is kept rather than stacking a second one.
            if (held?.isHeld == true) return
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
            // Not reference counted, so the single release in stop frees it however many times
            // acquire has run.
            lock.setReferenceCounted(false)
            lock.acquire(WAKE_LOCK_MILLIS)
            wakeLock = lock
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not be kept awake for the alarm: ${e.message}")
        }
    }

    private fun releaseWakeLock() {
        try {
            // Only a held lock is released. A lock whose three-minute timeout has already passed
            // is simply dropped.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not be let go of after the alarm: ${e.message}")
        }
        wakeLock = null
    }
}
