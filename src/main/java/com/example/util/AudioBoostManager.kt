/*
 * The Speaker Booster and the audio paths that spoken announcements take. Boosting raises the
 * in-call volume to its maximum and puts the voice compressor/limiter (AudioBoostDynamics) on the
 * output; turning it off puts the saved volume back. The voice path raises the media volume while
 * speech is read into a call, and the announcement path lowers the ringtone a few steps while a
 * caller's name is spoken over it. Every path remembers the volume it found and restores it when
 * released. AudioBoostPolicy does the volume arithmetic.
 */
package com.example.util

import android.content.Context
import android.media.AudioManager

object AudioBoostManager {
    private const val TAG = "AudioBoostManager"

    /** How far the ringtone is lowered under an announcement. */
    private const val ANNOUNCEMENT_DUCK_STEPS = 3

    @Volatile private var boostActive = false
    @Volatile private var savedCallVolume: Int? = null
    @Volatile private var savedVoicePathVolume: Int? = null
    @Volatile private var savedRingVolume: Int? = null

    fun isBoostActive(): Boolean = boostActive

    private fun audioManager(context: Context): AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /** Turns the booster on; true when the volume or the compressor took. */
    fun enableBoost(context: Context): Boolean {
        val audio = audioManager(context)
        var volumeApplied = false
        if (audio != null) {
            try {
                val current = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                if (savedCallVolume == null) savedCallVolume = current
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioBoostPolicy.voicePathVolume(current, max), 0)
                volumeApplied = true
            } catch (e: Exception) {
                SafeLog.w(TAG, "The call volume could not be raised: ${e.message}")
            }
        }
        val gainApplied = AudioBoostDynamics.attach(0)
        boostActive = AudioBoostPolicy.resolveEnabled(volumeApplied, gainApplied)
        return boostActive
    }

    /** Turns the booster off and puts the call volume back. */
    fun disableBoost(context: Context) {
        AudioBoostDynamics.release()
        val saved = savedCallVolume
        savedCallVolume = null
        boostActive = false
        val audio = audioManager(context) ?: return
        if (saved != null) {
            try {
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioBoostPolicy.volumeToRestore(saved, max), 0)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The call volume could not be put back: ${e.message}")
            }
        }
    }

    /** Flips the booster; returns whether it is on afterwards. */
    fun toggleBoost(context: Context): Boolean {
        if (boostActive) {
            disableBoost(context)
            return false
        }
        return enableBoost(context)
    }

    /** Forgets the booster when a call ends; the effect is let go, the volume is left as it is. */
    fun reset() {
        AudioBoostDynamics.release()
        boostActive = false
        savedCallVolume = null
    }

    /** Raises the media volume for speech read into a call. */
    fun prepareVoicePath(context: Context) {
        val audio = audioManager(context) ?: return
        try {
            val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (savedVoicePathVolume == null) savedVoicePathVolume = current
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, AudioBoostPolicy.voicePathVolume(current, max), 0)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The voice path could not be prepared: ${e.message}")
        }
    }

    fun releaseVoicePath(context: Context) {
        val saved = savedVoicePathVolume ?: return
        savedVoicePathVolume = null
        restore(context, AudioManager.STREAM_MUSIC, saved)
    }

    /** Lowers the ringtone a few steps so a spoken name is heard over it. */
    fun prepareAnnouncementPath(context: Context) {
        val audio = audioManager(context) ?: return
        try {
            val current = audio.getStreamVolume(AudioManager.STREAM_RING)
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_RING)
            if (savedRingVolume == null) savedRingVolume = current
            audio.setStreamVolume(
                AudioManager.STREAM_RING,
                AudioBoostPolicy.duckedVolume(current, max, ANNOUNCEMENT_DUCK_STEPS),
                0
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ringtone could not be lowered for the announcement: ${e.message}")
        }
    }

    fun releaseAnnouncementPath(context: Context) {
        val saved = savedRingVolume ?: return
        savedRingVolume = null
        restore(context, AudioManager.STREAM_RING, saved)
    }

    private fun restore(context: Context, stream: Int, saved: Int) {
        val audio = audioManager(context) ?: return
        try {
            audio.setStreamVolume(stream, AudioBoostPolicy.volumeToRestore(saved, audio.getStreamMaxVolume(stream)), 0)
        } catch (e: Exception) {
            SafeLog.w(TAG, "A volume could not be put back: ${e.message}")
        }
    }
}
