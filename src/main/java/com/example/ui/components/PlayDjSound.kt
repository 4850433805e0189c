/*
 * Plays a named effect with a full-volume ToneGenerator on the music stream, suspending until it
 * finishes and then releasing the generator.
 */
package com.example.ui.components

import android.media.AudioManager
import android.media.ToneGenerator

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun playDjSoundClip(soundType: String) {
    try {
        val toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        try {
        when (soundType) {
            "SCRATCH" -> {
                toneGenerator.startTone(4, 90)
                delay(100)
                toneGenerator.startTone(7, 90)
            }
            "AIR_HORN" -> {
                repeat(3) {
                    toneGenerator.startTone(15, 140)
                    delay(160)
                }
            }
            "LASER" -> {
                toneGenerator.startTone(56, 180)
            }
            "BASS_DROP" -> {
                toneGenerator.startTone(28, 350)
            }
        }
        // The 400 ms wait lets the last tone sound before release; an unknown soundType plays
        // nothing but still waits, and AIR_HORN takes 3 × 160 + 400 = 880 ms.
        delay(400)
        } finally {
            toneGenerator.release()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        com.example.util.SafeLog.w("DjPartyDialog", "Something in this part did not work", e)
    }
}
