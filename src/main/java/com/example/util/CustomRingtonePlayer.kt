/*
 * Rings for an incoming call through one shared object whose public entry points that change state
 * are synchronized. startFor looks up the caller's chosen sound in CustomRingtoneStore, drops it
 * when it cannot be opened, and otherwise falls back to the phone's default tone. ring then stops
 * any earlier ring, unmutes the ring stream, takes transient audio focus and tries a looping
 * MediaPlayer, then a RingtoneManager Ringtone, then the system tone through both. The fields
 * player, fallbackTone, focusRequest, focusContext and playingPhone hold the current ring, which
 * stop clears; a permanent focus loss also calls stop.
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
import com.example.R
import java.io.File
import java.io.FileOutputStream

/**
 * Plays the app's own ring for an incoming call: the sound chosen for the caller when
 * it can be opened, and otherwise the phone's default ringtone.
 *
 * A plain MediaPlayer is tried first; the phone's RingtoneManager only takes over when
 * the player cannot play the sound.
 */
object CustomRingtonePlayer {

    private const val TAG = "CustomRingtonePlayer"

    private const val BUILT_IN_FOLDER = "ringtones"

    /**
     * At most one of player and fallbackTone holds a sounding ring. ring calls stop before it
     * starts, the attempts are chained with a short-circuit, and each attempt sets its field only
     * after play has begun.
     */
    private var player: MediaPlayer? = null
    private var fallbackTone: Ringtone? = null
    /**
     * Kept so that releaseFocus can abandon the very same request on API 26 and up. focusContext
     * holds the application context used to reach AudioManager at release time, and both are
     * cleared after every release.
     */
    private var focusRequest: AudioFocusRequest? = null
    private var focusContext: Context? = null

    /**
     * Volatile so that playingFor, which is not synchronized, sees the latest value. Empty means
     * no ring is attributed to a caller.
     */
    @Volatile
    private var playingPhone: String = ""

    /**
     * Only AUDIOFOCUS_LOSS stops the ring. Transient losses and ducking changes leave it as it is.
     */
    private val focusListener =
        AudioManager.OnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS) stop()
        }

    // Whether a custom sound is set for the caller.

    fun hasCustomFor(phone: String): Boolean {
        CustomRingtoneStore.appContextOrNull()
        return CustomRingtoneStore.hasCustomFor(phone)
    }

    // Starting the ring.

    fun startFor(phone: String) {
        // Returns without ringing when the store yields no context. The overload that takes a
        // Context attaches one itself.
        val context = CustomRingtoneStore.appContextOrNull()
        if (context == null) {
            SafeLog.w(TAG, "The ring could not be started because the app could not be reached")
            return
        }

        // The Boolean result of the other overload is dropped here.
        startFor(context, phone)
    }

    /**
     * Starts the ring: the chosen sound when it can be opened, and the phone's own
     * ringtone otherwise. A chosen sound that cannot be opened is forgotten. Returns
     * whether the ring is now sounding.
     */
    @Synchronized
    fun startFor(
        context: Context,
        phone: String,
    ): Boolean {
        // Using the application context keeps focusContext and the store from holding a
        // shorter-lived context such as an Activity.
        val appContext = context.applicationContext
        CustomRingtoneStore.attach(appContext)

        return try {
            val chosen = CustomRingtoneStore.ringtoneUriOrNull(phone)
            // canOpen is asked only when a sound is chosen. A null choice gives openable false but
            // is neither logged nor forgotten.
            val openable = chosen != null && CustomRingtoneStore.canOpen(appContext, chosen)
            if (chosen != null && !openable) {
                SafeLog.w(
                    TAG,
                    "The chosen sound could not be opened, so the phone's own ringtone rings",
                )
                // The caller's choice is dropped only when one exists and canOpen rejects it.
                CustomRingtoneStore.forget(phone)
            }

            // Example: a chosen, openable uri rings as is. A chosen but unopenable uri, or no
            // choice at all, gives systemTone, which can still be null.
            val tone = if (openable) chosen else systemTone(appContext)
            if (tone == null) {
                SafeLog.w(TAG, "The phone had no sound to ring with")
                false
            } else {
                ring(appContext, tone, phone)
            }
        } catch (e: Exception) {
            // Exceptions from the store lookups or from ring are logged and reported as not
            // sounding instead of being thrown to the caller.
            SafeLog.w(TAG, "The ring could not be started: ${e.message}")
            false
        }
    }

    /** Quiets the ring and gives the audio focus back. Safe to call repeatedly. */
    @Synchronized
    fun stop() {
        // The player goes first, then focus, then playingPhone. After stop, isPlaying reports
        // false and playingFor reports empty.
        releasePlayer()
        releaseFocus()
        playingPhone = ""
    }

    /**
     * Not synchronized. It reads whichever player field is current and treats any exception from
     * isPlaying as false.
     */
    fun isPlaying(): Boolean =
        try {
            player?.isPlaying == true || fallbackTone?.isPlaying == true
        } catch (e: Exception) {
            false
        }

    fun playingFor(): String = playingPhone

    // Internals.

    private fun ring(
        context: Context,
        tone: Uri,
        phone: String,
    ): Boolean {
        // Releases any earlier ring and its focus, so a call for a new caller replaces the old
        // ring rather than playing over it.
        stop()
        unmuteRingStream(context)
        takeFocus(context)

        // The first attempt that starts wins and the rest are skipped. The order is the uri
        // through MediaPlayer, then the same uri through RingtoneManager, then the system tone.
        // When the tone already was the system tone, the same uri is tried again.
        val started =
            playWithPlayer(context, tone) ||
                playWithPhone(context, tone) ||
                playSystemTone(context)
        if (started) {
            playingPhone = phone
        } else {
            // Focus taken just above is given back when nothing sounds. playingPhone stays empty
            // from the earlier stop.
            releaseFocus()
            SafeLog.w(TAG, "The phone is ringing without a sound. It refused to play every sound it had.")
        }
        return started
    }

    private fun playWithPlayer(
        context: Context,
        tone: Uri,
    ): Boolean {
        // A fresh player is made for each attempt. It becomes the shared player only after start
        // succeeds and is released on every failing path.
        val candidate = MediaPlayer()
        return try {
            // This early return inside the try bypasses the catch, so the player is released here
            // separately.
            if (!openSource(candidate, context, tone)) {
                try {
                    candidate.release()
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The sound could not be released: ${e.message}")
                }
                return false
            }
            // Attributes and looping are set before the synchronous prepare, so a bad source
            // throws here and is caught below.
            candidate.setAudioAttributes(ringAttributes())
            candidate.isLooping = true
            candidate.prepare()
            candidate.start()
            player = candidate
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "A sound could not be played: ${e.message}")
            try {
                candidate.release()
            } catch (e2: Exception) {
                SafeLog.w(TAG, "The sound could not be released: ${e2.message}")
            }
            false
        }
    }

    /**
     * Puts a uri's sound in the player in whichever way opens it.
     *
     * The uri is handed to the player directly first. Only for the app's built-in sound
     * are there fallbacks: the raw resource, then a copy in the app's files folder.
     */
    private fun openSource(
        candidate: MediaPlayer,
        context: Context,
        tone: Uri,
    ): Boolean {
        try {
            // Any failure of the direct path falls through to the built-in fallbacks below.
            candidate.setDataSource(context, tone)
            return true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The sound could not be opened directly: ${e.message}")
        }

        // A non-built-in sound gets no further fallback here, so a failing custom uri moves on to
        // playWithPhone and then the system tone.
        if (!CustomRingtoneStore.isBuiltIn(tone)) return false

        if (openBuiltIn(candidate, context, tone)) return true

        return openExtractedBuiltIn(candidate, context)
    }

    private fun openBuiltIn(
        candidate: MediaPlayer,
        context: Context,
        tone: Uri,
    ): Boolean {
        // The uri's last path segment is taken as the raw resource name. A uri without one gives
        // up.
        val name = tone.lastPathSegment ?: return false
        val resource = builtInResourceId(context, name)
        // Zero means no resource of that name, as getIdentifier returns for a miss.
        if (resource == 0) return false

        return try {
            // A raw resource lives inside the app package, so the player needs the descriptor's
            // start offset and declared length. use closes the descriptor once setDataSource
            // returns.
            context.resources.openRawResourceFd(resource).use { file ->
                candidate.setDataSource(
                    file.fileDescriptor,
                    file.startOffset,
                    file.declaredLength,
                )
            }
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The built-in sound could not be opened: ${e.message}")
            false
        }
    }

    /** Finds a built-in sound's raw resource by name; 0 when there is none. */
    private fun builtInResourceId(
        context: Context,
        name: String,
    ): Int {
        // The bundled sound is referenced directly; any other name is looked up.
        if (name == "cyberage_holographic_ringtone") {
            // The generated constant is tried before the name lookup. A nonzero id is returned at
            // once.
            val prepared = R.raw.cyberage_holographic_ringtone
            if (prepared != 0) return prepared
        }

        return try {
            // Finds a raw resource by name at run time and returns 0 when none matches.
            context.resources.getIdentifier(
                name,
                "raw",
                context.packageName,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The built-in sound could not be found", e)
            0
        }
    }

    /** Plays the built-in sound from a copy kept in the app's files folder. */
    private fun openExtractedBuiltIn(
        candidate: MediaPlayer,
        context: Context,
    ): Boolean {
        // Null means the folder or the copy could not be made, so this last fallback fails.
        val file = extractedBuiltInFile(context) ?: return false
        return try {
            candidate.setDataSource(file.absolutePath)
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The built-in sound could not be played from the app's own folder: ${e.message}")
            false
        }
    }

    private fun extractedBuiltInFile(context: Context): File? {
        // Kept under filesDir, so one good copy is reused by later rings.
        val root = File(context.filesDir, BUILT_IN_FOLDER)
        if (!root.exists() && !root.mkdirs()) {
            SafeLog.w(TAG, "The app's own folder for sounds could not be made")
            return null
        }

        val file = File(root, "cyberage_holographic_ringtone.mp3")
        // An existing non-empty file is reused without copying. An empty one is replaced by a
        // fresh copy.
        if (file.exists() && file.length() > 0L) return file

        return try {
            val resource = builtInResourceId(context, "cyberage_holographic_ringtone")
            if (resource == 0) return null

            // Copied under a temporary name and renamed only when whole, so that a copy
            // cut short is never taken for one that is ready.
            val staging = File(root, "cyberage_holographic_ringtone.mp3.part")
            context.resources.openRawResource(resource).use { input ->
                FileOutputStream(staging).use { output ->
                    input.copyTo(output)
                }
            }

            // An empty copy is deleted and reported as null rather than handed to the player.
            if (staging.length() <= 0L) {
                staging.delete()
                return null
            }
            // When the rename fails, the staging file is removed, so the next call starts the copy
            // afresh.
            if (!staging.renameTo(file)) {
                staging.delete()
                return null
            }
            file
        } catch (e: Exception) {
            SafeLog.w(
                TAG,
                "The built-in sound could not be copied into the app's own folder: ${e.message}",
            )
            null
        }
    }

    private fun playWithPhone(
        context: Context,
        tone: Uri,
    ): Boolean =
        try {
            // A second route for the same uri. A null Ringtone counts as failure.
            val candidate = RingtoneManager.getRingtone(context.applicationContext, tone)
            if (candidate == null) {
                false
            } else {
                candidate.setAudioAttributes(ringAttributes())
                // Looping on a Ringtone exists only from API 28. On older phones this route plays
                // the tone once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    candidate.isLooping = true
                }
                candidate.play()
                // Set only after play, so releasePlayer stops only a Ringtone that was started.
                fallbackTone = candidate
                true
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "A sound could not be played: ${e.message}")
            false
        }

    /** The phone's default ringtone, or its notification sound when there is none. */
    private fun systemTone(context: Context): Uri? =
        try {
            // Order: the ringtone the user set, then the platform default ringtone uri, then the
            // same two for notifications. The first non-null value wins.
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone's own ringtone could not be read: ${e.message}")
            null
        }

    private fun playSystemTone(context: Context): Boolean {
        val tone = systemTone(context) ?: return false
        // Mirrors ring's order for the chosen sound: MediaPlayer first, then RingtoneManager.
        return playWithPlayer(context, tone) || playWithPhone(context, tone)
    }

    /**
     * Shared by the MediaPlayer, the Ringtone and the focus request, so all three describe the
     * sound as a ringtone on the ring stream.
     */
    private fun ringAttributes(): AudioAttributes =
        AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
            .setLegacyStreamType(AudioManager.STREAM_RING)
            .build()

    private fun takeFocus(context: Context) {
        // Without an AudioManager no focus is taken and focusContext stays null, so releaseFocus
        // later does nothing.
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request =
                    AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(ringAttributes())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build()
                // Stored before the request is made, so releaseFocus can still abandon it if
                // requestAudioFocus throws.
                focusRequest = request
                focusContext = context.applicationContext
                // The grant result is not checked. The ring goes ahead whether or not focus was
                // granted.
                audio.requestAudioFocus(request)
            } else {
                // Before API 26, focus is tied to the listener, and abandonAudioFocus later uses
                // that same listener to give it back.
                @Suppress("DEPRECATION")
                audio.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
                focusContext = context.applicationContext
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone's attention could not be taken: ${e.message}")
        }
    }

    private fun releaseFocus() {
        // focusContext is null when no focus was taken. The method then only clears the fields,
        // which keeps repeated stop calls harmless.
        val audio = focusContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = focusRequest
                if (request != null && audio != null) {
                    audio.abandonAudioFocusRequest(request)
                }
            } else if (audio != null) {
                @Suppress("DEPRECATION")
                audio.abandonAudioFocus(focusListener)
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone's attention could not be given back: ${e.message}")
        }
        // Cleared even when abandoning threw, so an old request is never abandoned a second time.
        focusRequest = null
        focusContext = null
    }

    private fun releasePlayer() {
        try {
            // stop and release are guarded separately, so a player whose stop throws is still
            // released.
            player?.stop()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring had already stopped: ${e.message}")
        }
        try {
            player?.release()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring could not be released: ${e.message}")
        }
        // Cleared so that isPlaying no longer consults the released player.
        player = null

        try {
            fallbackTone?.stop()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring could not be stopped cleanly: ${e.message}")
        }
        fallbackTone = null
    }

    /** Unmutes the ring stream before a ring begins, so that a muted ring stream still sounds. */
    private fun unmuteRingStream(context: Context) {
        try {
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            // Only the mute state is lifted; the level stays as it was. Flag 0 shows no volume UI.
            audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The ring volume could not be turned back on: ${e.message}")
        }
    }
}
