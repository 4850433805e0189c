/*
 * Holds the shared constants behind GameSoundPlayer: the preferences file and key that store the
 * mute choice, the worker thread name, the log tag, the sample rate used to render and play every
 * effect, and the note table that prepareSounds and segmentsFor read. Each effect id maps to an
 * ordered list of notes that buildPcm renders back to back into one buffer. A list's durations
 * therefore add up to the effect's length, so the WIN list runs 540 ms.
 */
@file:JvmName("GameSoundPlayerKt")

package com.example.util

/**
 * Renaming this file or KEY_SOUND_MUTED loses previously saved mute choices, since the player
 * reads both at construction.
 */
internal const val PREFS_FILE = "whocaller_app_prefs"

internal const val KEY_SOUND_MUTED = "game_sound_muted"

internal const val WORKER_THREAD_NAME = "GameSoundPlayer"

internal const val LOG_TAG = "GameSoundPlayer"

/** Samples per second for every bundled effect. */
internal const val GAME_SAMPLE_RATE = 44_100

/**
 * Note programme per effect. Dimmed, restrained little figures — enough to read
 * as a chirp, a chime or a stumble, never a shrill arcade cue.
 */
internal val GAME_EFFECT_SEGMENTS: Map<Int, List<GameToneSegment>> = mapOf(
    GameSoundPlayer.EFFECT_SWAP to listOf(
        GameToneSegment(frequencyHz = 659.25, durationMs = 70, amplitude = 0.42f),
    ),
    GameSoundPlayer.EFFECT_MATCH to listOf(
        GameToneSegment(frequencyHz = 880.00, durationMs = 60, amplitude = 0.50f),
        GameToneSegment(frequencyHz = 1_174.66, durationMs = 95, amplitude = 0.50f),
    ),
    GameSoundPlayer.EFFECT_CASCADE to listOf(
        GameToneSegment(frequencyHz = 659.25, durationMs = 55, amplitude = 0.45f),
        GameToneSegment(frequencyHz = 830.61, durationMs = 55, amplitude = 0.45f),
        GameToneSegment(frequencyHz = 987.77, durationMs = 55, amplitude = 0.50f),
        GameToneSegment(frequencyHz = 1_318.51, durationMs = 95, amplitude = 0.55f),
    ),
    GameSoundPlayer.EFFECT_WIN to listOf(
        GameToneSegment(frequencyHz = 523.25, durationMs = 110, amplitude = 0.50f),
        GameToneSegment(frequencyHz = 659.25, durationMs = 110, amplitude = 0.50f),
        GameToneSegment(frequencyHz = 783.99, durationMs = 110, amplitude = 0.55f),
        GameToneSegment(frequencyHz = 1_046.50, durationMs = 210, amplitude = 0.60f),
    ),
    GameSoundPlayer.EFFECT_GAME_OVER to listOf(
        GameToneSegment(frequencyHz = 440.00, durationMs = 130, amplitude = 0.45f),
        GameToneSegment(frequencyHz = 349.23, durationMs = 130, amplitude = 0.40f),
        GameToneSegment(frequencyHz = 261.63, durationMs = 250, amplitude = 0.42f),
    ),
    GameSoundPlayer.EFFECT_DEFAULT to listOf(
        GameToneSegment(frequencyHz = 523.25, durationMs = 60, amplitude = 0.35f),
    ),
)
