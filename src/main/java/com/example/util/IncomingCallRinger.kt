/*
 * Rings the phone for an incoming call by looping one tone and repeating a vibration pattern until
 * stop() is called. startForCaller reads the ringer mode and the chosen and system tones, and
 * IncomingCallRingPolicy picks between the caller's own tone, the ordinary candidate tones, or
 * silence. ensurePlayingForCaller and startForAnotherCall check what is actually sounding, restart
 * the ring when the caller changes, and bring back a sound that has died. The state is shared
 * across calls: the MediaPlayer or Ringtone this object owns, the Vibrator, and the flags
 * recording what is sounding and for whom. CustomRingtonePlayer separately owns the caller's own
 * tone.
 */
package com.example.util

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

@SuppressLint("StaticFieldLeak")
object IncomingCallRinger {

    private const val TAG = "IncomingCallRinger"

    // Buzz for a second, pause for a second, repeated until stopped.
    private val CALL_VIBRATION = longArrayOf(0L, 1000L, 1000L)

    /**
     * Holds at most one looping player, because every new attempt releases the previous one first.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Used when MediaPlayer cannot play a tone.
    private var ringtoneFallback: Ringtone? = null

    /**
     * Kept so that stop() can cancel the repeating pattern. It is set even when the service lookup
     * returns null.
     */
    private var vibrator: Vibrator? = null

    /**
     * These flags are volatile because isRingingFor and isPlaying read state without the object
     * lock. playing records whether the last start produced a sound, and buzzing stops a running
     * pattern from being restarted.
     */
    @Volatile
    private var playing = false
    @Volatile
    private var buzzing = false

    // The number the phone is currently ringing for; "" when unknown.
    @Volatile
    private var ringingPhone = ""

    @Synchronized
    fun start(context: Context): Boolean =
        startForCaller(context, phone = "")

    @Synchronized
    fun start(context: Context, phone: String): Boolean =
        startForCaller(context, phone)

    /**
     * Rings the phone for this caller.
     *
     * The caller's own tone is used when the ring policy picks it; otherwise the
     * chosen tone and then the system tones are tried in turn.
     *
     * @param phone the raw number of the person calling; "" when unknown.
     * @return true only when a sound is actually playing afterwards.
     */
    @Synchronized
    fun startForCaller(context: Context, phone: String): Boolean {
        val wanted = phone.trim()
        // The flag is confirmed against the players. An unknown caller, or the same
        // caller, keeps whatever is still sounding.
        if (playing) {
            if (isStillRinging() && (wanted.isEmpty() || isRingingFor(wanted))) return true
            // A different caller or a sound that has died: the tone belongs to the person now calling.
            stop()
        }
        val appContext = context.applicationContext
        return try {
            // The ringer mode decides both whether to buzz and whether a tone may sound.
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // A missing AudioManager is treated as normal mode, so the phone buzzes and a tone may
            // still be chosen.
            val ringerMode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
            // Vibrate mode buzzes too. Only silent mode skips it.
            if (!buzzing && ringerMode != AudioManager.RINGER_MODE_SILENT) vibrate(appContext)
            // The decision is made from the ringer mode, not the ring volume.
            val ringerNormal = ringerMode == AudioManager.RINGER_MODE_NORMAL
            val chosenTone = readChosenTone(appContext)
            val defaultRingtone = uriStringOf(
                RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE)
            ) ?: uriStringOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            val defaultNotification = uriStringOf(
                RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_NOTIFICATION)
            ) ?: uriStringOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // A caller tone is offered to the policy only when the number is known and
            // CustomRingtonePlayer has one for it.
            val hasCallerTone = wanted.isNotEmpty() && CustomRingtonePlayer.hasCustomFor(wanted)
            val decision = IncomingCallRingPolicy.decide(
                chosenTone,
                defaultRingtone,
                defaultNotification,
                ringerNormal,
                true,
                if (hasCallerTone) wanted else null,
            )
            // Returning here leaves playing and ringingPhone unchanged, and any vibration started
            // above keeps running until stop().
            if (decision == IncomingCallRingPolicy.Decision.NOTHING) {
                SafeLog.d(TAG, "The phone stays quiet for this call")
                return false
            }
            // Unmute the ring stream so the tone can be heard.
            unmuteRingStream(audioManager)
            val started = when (decision) {
                IncomingCallRingPolicy.Decision.CALLER_OWN_TONE -> {
                    // A tone owned by this object never overlaps the caller's own
                    // one: only one object owns the sound at any moment.
                    releaseOwnSound()
                    // The caller's own tone goes first; when it will not play, the
                    // ordinary tones are tried so the phone still rings.
                    CustomRingtonePlayer.startFor(appContext, wanted) ||
                        playFirstUsableTone(appContext, chosenTone, defaultRingtone, defaultNotification)
                }
                else -> playFirstUsableTone(appContext, chosenTone, defaultRingtone, defaultNotification)
            }
            // The caller is recorded even when nothing started, so isRingingFor reports true for
            // that number while playing is false.
            ringingPhone = wanted
            playing = started
            if (!started) {
                SafeLog.w(TAG, "The phone is ringing without a sound. It refused to play every sound it had.")
            }
            started
        } catch (e: Exception) {
            // An exception skips the state updates above, so the flags keep whatever values they
            // held before the attempt.
            SafeLog.e(TAG, "The ring could not be started: ${e.message}")
            false
        }
    }

    /**
     * Plays the first tone from IncomingCallRingPolicy's candidates that
     * actually starts.
     */
    private fun playFirstUsableTone(
        context: Context,
        chosen: String?,
        systemRingtone: String?,
        systemNotification: String?,
    ): Boolean {
        val candidates = IncomingCallRingPolicy.candidateTones(
            chosenTone = chosen,
            systemRingtone = systemRingtone,
            systemNotificationTone = systemNotification,
        )
        // any() stops at the first tone that starts. For example, if the chosen tone fails and the
        // system ringtone plays, the notification tone is never tried.
        return candidates.any { playTone(context, it) }
    }

    /**
     * Makes sure a sound is still ringing, starting one when none is.
     */
    @Synchronized
    fun ensurePlaying(context: Context): Boolean =
        ensurePlayingForCaller(context, phone = "")

    /**
     * Makes sure the right sound is ringing for this caller: a sound already
     * playing for the same caller is left alone, and otherwise the ring is
     * started (again) for this caller.
     */
    @Synchronized
    fun ensurePlayingForCaller(context: Context, phone: String): Boolean {
        val appContext = context.applicationContext
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // The ring stream is unmuted on every check, even when the sound is left as it is.
        unmuteRingStream(audioManager)
        val wanted = phone.trim()
        // Example: with caller A sounding and B passed, this check is false and the stream is
        // still ringing, so the ring is stopped and restarted for B.
        if (wanted.isNotEmpty() && isRingingFor(wanted) && isStillRinging()) return true
        // This asks the players themselves, unlike the playing flag, so a tone that ended on its
        // own counts as not ringing.
        if (isStillRinging()) {
            // With no caller given any ringing sound will do; otherwise the ring
            // is restarted for this caller.
            if (wanted.isEmpty()) return true
            stop()
        }
        return startForCaller(appContext, phone)
    }

    /**
     * Buzzes for a second call when the phone is not already buzzing, and
     * makes sure a sound is ringing for it.
     */
    @Synchronized
    fun startForAnotherCall(context: Context): Boolean =
        startForAnotherCall(context, phone = "")

    @Synchronized
    fun startForAnotherCall(context: Context, phone: String): Boolean {
        val appContext = context.applicationContext
        try {
            val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val ringerMode = audioManager?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
            // The buzzing flag keeps a pattern that is already running from restarting midway
            // through.
            if (!buzzing && ringerMode != AudioManager.RINGER_MODE_SILENT) vibrate(appContext)
        } catch (e: Exception) {
            // A failed buzz is only logged, so the sound check below still runs.
            SafeLog.w(TAG, "The buzz could not be given again: ${e.message}")
        }
        // A sound that has died is brought back, for this call's caller
        // (see ensurePlayingForCaller).
        return ensurePlayingForCaller(appContext, phone)
    }

    /**
     * Is this phone ringing for this caller right now, either by this object's
     * own record or by the caller whose tone CustomRingtonePlayer is playing?
     */
    fun isRingingFor(phone: String): Boolean {
        val wanted = phone.trim()
        // A blank number never matches, so an unknown caller cannot be mistaken for the current
        // one.
        if (wanted.isEmpty()) return false
        // This object's own record of who is ringing comes first.
        if (ringingPhone.isNotEmpty() && PhoneNumberNormalizer.isSameNumber(ringingPhone, wanted)) {
            return true
        }
        // This covers a caller tone started by CustomRingtonePlayer even when this object's own
        // record is empty.
        val ringingAs = CustomRingtonePlayer.playingFor()
        return ringingAs.isNotEmpty() && PhoneNumberNormalizer.isSameNumber(ringingAs, wanted)
    }

    /**
     * This reports the real player state, not the playing flag.
     */
    fun isPlaying(): Boolean = isStillRinging()

    @Synchronized
    fun stop() {
        // Each release sits in its own try, so one failure never leaves the vibrator or another
        // player running. The state is reset last, whatever happened before.
        releaseOwnSound()
        try {
            CustomRingtonePlayer.stop()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen ringtone could not be stopped cleanly: ${e.message}")
        }
        try {
            vibrator?.cancel()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The buzz could not be stopped cleanly: ${e.message}")
        }
        vibrator = null
        playing = false
        buzzing = false
        ringingPhone = ""
    }

    /**
     * Is any ring sound still playing - this object's MediaPlayer, its ringtone
     * fallback, or a caller's own tone in CustomRingtonePlayer?
     */
    private fun isStillRinging(): Boolean {
        return try {
            // Any exception, such as an isPlaying query on a player in an invalid state, is
            // counted as not ringing.
            mediaPlayer?.isPlaying == true ||
                ringtoneFallback?.isPlaying == true ||
                CustomRingtonePlayer.isPlaying()
        } catch (_: Exception) {
            false
        }
    }

    private fun releasePlayer() {
        // release() runs even when stop() throws, and the field is cleared in every case.
        try { mediaPlayer?.stop() } catch (e: Exception) {
            SafeLog.w(TAG, "The ring had already stopped: ${e.message}")
        }
        try { mediaPlayer?.release() } catch (e: Exception) {
            SafeLog.w(TAG, "The ring could not be released: ${e.message}")
        }
        mediaPlayer = null
    }

    /**
     * Releases the sound this object started without touching a caller's own
     * tone, which is owned by CustomRingtonePlayer.
     */
    private fun releaseOwnSound() {
        // Both of this object's outputs are released, so neither the MediaPlayer nor the Ringtone
        // outlives the call.
        releasePlayer()
        try { ringtoneFallback?.stop() } catch (e: Exception) {
            SafeLog.w(TAG, "The ring could not be stopped cleanly: ${e.message}")
        }
        ringtoneFallback = null
    }

    /**
     * Plays one tone, looping, through MediaPlayer and failing that through
     * Ringtone. Returns whether the sound actually started.
     */
    private fun playTone(context: Context, uriString: String): Boolean {
        val uri = try {
            // A parse failure or a null result makes this candidate fail, so the next candidate is
            // tried.
            Uri.parse(uriString)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The sound could not be read: ${e.message}")
            null
        } ?: return false
        // The Ringtone route is tried only when MediaPlayer refuses the same URI.
        return playWithMediaPlayer(context, uri) || playWithRingtone(context, uri)
    }

    /**
     * Plays the tone through a looping MediaPlayer. A player that cannot start
     * is released again.
     */
    private fun playWithMediaPlayer(context: Context, uri: Uri): Boolean {
        // Releasing first keeps two looping players from ever sounding at once.
        releasePlayer()
        return try {
            val player = MediaPlayer()
            try {
                player.setDataSource(context, uri)
                player.setAudioAttributes(ringAttributes())
                player.isLooping = true
                // prepare() is synchronous, so a tone that cannot be read throws here and is
                // reported as not started.
                player.prepare()
                player.start()
                mediaPlayer = player
                true
            } catch (e: Exception) {
                SafeLog.w(TAG, "A sound could not be played: ${e.message}")
                try {
                    // A half-built player is released because it is never stored in mediaPlayer.
                    player.release()
                } catch (e1: Exception) {
                    SafeLog.w(TAG, "The sound could not be released: ${e1.message}")
                }
                false
            }
        } catch (e: Exception) {
            // This outer catch covers failures in the MediaPlayer constructor itself.
            SafeLog.w(TAG, "A sound could not be played: ${e.message}")
            false
        }
    }

    private fun playWithRingtone(context: Context, uri: Uri): Boolean {
        return try {
            // A null Ringtone counts as a failure, so the next candidate tone is tried.
            val ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)
                ?: return false
            ringtone.audioAttributes = ringAttributes()
            // Looping needs API 28. Below that, the fallback tone plays once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.isLooping = true
            }
            // Stop a previous fallback before the new one plays.
            try {
                ringtoneFallback?.stop()
            } catch (e: Exception) {
                SafeLog.w(TAG, "The ring could not be stopped cleanly: ${e.message}")
            }
            ringtone.play()
            // The Ringtone is stored only after play() returns, so a throwing play() leaves
            // ringtoneFallback pointing at the previous, already stopped Ringtone.
            ringtoneFallback = ringtone
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "A sound could not be played: ${e.message}")
            false
        }
    }

    private fun ringAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .setLegacyStreamType(AudioManager.STREAM_RING)
            .build()
    }

    /**
     * The chosen ringtone, read from the settings file that Settings writes ("venom_prefs") and
     * then from the encrypted store.
     */
    private fun readChosenTone(context: Context): String? {
        // Blank values are skipped.
        for (fileName in listOf("venom_prefs")) {
            val value = try {
                context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                    .getString("caller_ringtone_uri", null)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The chosen ringtone could not be read: ${e.message}")
                null
            }
            if (!value.isNullOrBlank()) return value.trim()
        }
        // The encrypted store is read only when the file holds no usable value. A blank value
        // there also becomes null.
        return try {
            SecurePreferencesVault.getSensitivePrefs(context)
                .getString("caller_ringtone_uri", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen ringtone could not be read: ${e.message}")
            null
        }
    }

    private fun uriStringOf(uri: Uri?): String? {
        val value = uri?.toString()?.trim()
        // Blank URIs become null, so the policy sees absence rather than an empty tone.
        return if (value.isNullOrEmpty()) null else value
    }

    private fun unmuteRingStream(audioManager: AudioManager?) {
        try {
            // Flags 0 unmute the stream without showing volume UI or playing a feedback sound.
            audioManager?.adjustStreamVolume(
                AudioManager.STREAM_RING,
                AudioManager.ADJUST_UNMUTE,
                0,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring volume could not be turned back on: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun vibrate(context: Context) {
        try {
            val localVibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator = localVibrator
            if (localVibrator == null) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole waveform from its first entry until cancel().
                localVibrator.vibrate(VibrationEffect.createWaveform(CALL_VIBRATION, 0))
            } else {
                @Suppress("DEPRECATION")
                localVibrator.vibrate(CALL_VIBRATION, 0)
            }
            // This is set only after vibrate() returns, so a failed attempt leaves buzzing false
            // and the next start tries again.
            buzzing = true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone could not buzz: ${e.message}")
        }
    }
}
