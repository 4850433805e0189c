/*
 * The voice avatar's speaker: says a short sentence aloud through the phone's text-to-speech
 * engine (the weather switch hands it what the weather service wants the avatar to say). One
 * engine serves the whole app; it is started on first use.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import com.example.util.SafeLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class VoiceService private constructor(context: Context) {
    /** Completes with true once the engine can speak, false when it failed to start. */
    private val engineReady = CompletableDeferred<Boolean>()
    private val tts = TextToSpeech(context.applicationContext) { status ->
        engineReady.complete(status == TextToSpeech.SUCCESS)
    }

    /**
     * Says [text], cutting off the announcement that is still being spoken, so the avatar always
     * says the latest one. Waits up to 5 s for the engine; without one the sentence is dropped.
     */
    suspend fun cycleAnnouncement(text: String) {
        if (withTimeoutOrNull(ENGINE_WAIT_MILLIS) { engineReady.await() } != true) {
            SafeLog.w(TAG, "No text-to-speech engine; the announcement is not spoken")
            return
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    companion object {
        private const val TAG = "VoiceService"
        private const val ENGINE_WAIT_MILLIS = 5_000L
        private const val UTTERANCE_ID = "avatar_announcement"

        @Volatile
        private var instance: VoiceService? = null

        fun getInstance(context: Context): VoiceService =
            instance ?: synchronized(this) { instance ?: VoiceService(context).also { instance = it } }
    }
}
