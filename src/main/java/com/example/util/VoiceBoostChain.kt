/*
 * Holds fixed compressor, limiter, equalizer and loudness parameters and derives per-band values
 * from them with plain arithmetic. The settings functions wrap the constants in new data objects
 * on each call. Equalizer gains start from log-spaced band centers between 80 Hz and 12 kHz.
 * bandGainForFrequency interpolates each center on a piecewise curve and clamps the result to ±6
 * dB. compressorBandCutoffHz uses the same spacing, so cutoff i equals center i for equal band
 * counts. Nothing here is mutable, so calls need no order.
 */
package com.example.util

import kotlin.math.exp
import kotlin.math.ln

/**
 * Pure, dependency-free description of the Voice Boost signal chain.
 *
 * Every constant/derivation here is unit-testable without Android audio
 * classes.
 */
object VoiceBoostChain {

    // ---- Compression (VoiceCompressor) -----------------------------------
    const val COMPRESSION_THRESHOLD_DB = -20f
    const val COMPRESSION_RATIO = 3f
    const val COMPRESSION_KNEE_DB = 6f
    const val COMPRESSION_ATTACK_MS = 10f
    const val COMPRESSION_RELEASE_MS = 150f

    // ---- Multiband compressor / equalizer band span -----------------------
    private const val LOWEST_BAND_HZ = 80f
    /**
     * Both bounds drive the log spacing of equalizer centers and compressor cutoffs; their ratio,
     * 150, fixes the total span.
     */
    private const val HIGHEST_BAND_HZ = 12_000f

    // ---- Limiter (bounded to -1 dBFS ceiling) ----------------------------
    const val LIMITER_CEILING_DB = -1f
    const val LIMITER_RATIO = 10f
    const val LIMITER_ATTACK_MS = 1f
    const val LIMITER_RELEASE_MS = 60f

    // ---- Equalizer (bounded band gains) -----------------------------------
    const val MAX_BAND_GAIN_DB = 6f

    /**
     * Voice-dominant frequency response. Each pair is (frequencyHz, gainDb).
     * The curve deliberately emphasizes the low/mid voice band (≈120 Hz –
     * 4 kHz) with only a gentle, bounded sibilance lift at 8 kHz — it is
     * NOT a broadband volume boost. All gains stay within ±MAX_BAND_GAIN_DB.
     */
    private val VOICE_CURVE: FloatArray = floatArrayOf(
        0f, -4f,        // sub-bass
        120f, -4f,      // low rumble floor
        300f, -1f,      // boxiness trough
        600f, 0f,       // neutral
        1_200f, +2f,    // voice body lift
        2_500f, +3.5f,  // presence peak
        4_000f, +2.5f,  // intelligibility lift
        8_000f, +1.5f,  // gentle sibilance
        16_000f, 0f,    // air
    )

    // ---- Loudness gain -----------------------------------------------------
    const val BASELINE_LOUDNESS_MB = 600
    /**
     * Millibels: 100 mB is 1 dB, so 600, 1,000 and 2,000 mB are 6, 10 and 20 dB.
     */
    const val BOOST_LOUDNESS_MB = 1_000
    const val PLATFORM_MAX_LOUDNESS_MB = 2_000

    /**
     * Compression configuration consumed by each VoiceCompressor band.
     */
    fun compressionSettings(): VoiceCompressionSettings =
        VoiceCompressionSettings(
            thresholdDb = COMPRESSION_THRESHOLD_DB,
            ratio = COMPRESSION_RATIO,
            kneeDb = COMPRESSION_KNEE_DB,
            attackMs = COMPRESSION_ATTACK_MS,
            releaseMs = COMPRESSION_RELEASE_MS,
        )

    /** Limiter configuration, inherently bounded by the ceiling threshold. */
    fun limiterSettings(): VoiceLimiterSettings =
        VoiceLimiterSettings(
            ceilingDb = LIMITER_CEILING_DB,
            ratio = LIMITER_RATIO,
            attackMs = LIMITER_ATTACK_MS,
            releaseMs = LIMITER_RELEASE_MS,
        )

    /**
     * Explicitly-derived target loudness gain in millibels for the
     * loudness enhancer, clamped to the platform cap. Returns 0 when the
     * platform cap is not positive.
     */
    fun targetLoudnessGainMb(desiredMb: Int, platformMaxMb: Int = PLATFORM_MAX_LOUDNESS_MB): Int {
        // A negative cap has to be caught here because coerceIn(0, negative) throws on an empty
        // range; a cap of 0 also yields 0.
        if (platformMaxMb <= 0) return 0
        // Example: desired 2,500 with the default cap gives 2,000, and desired -100 gives 0.
        return desiredMb.coerceIn(0, platformMaxMb)
    }

    /**
     * Bounded equalizer gain (dB) for [frequencyHz].
     * Interpolates the voice-dominant curve and clamps every result within
     * ±MAX_BAND_GAIN_DB.
     */
    fun bandGainForFrequency(frequencyHz: Float): Float {
        // The curve holds 18 floats, or 9 pairs, so points is 8: the index of the last pair and
        // the number of segments scanned below.
        val points = VOICE_CURVE.size / 2 - 1
        // At or below 0 Hz the gain is -4 dB; at or above 16 kHz it is 0 dB.
        if (frequencyHz <= VOICE_CURVE[0]) return clampBandGain(VOICE_CURVE[1])
        if (frequencyHz >= VOICE_CURVE[points * 2]) return clampBandGain(VOICE_CURVE[points * 2 + 1])
        for (i in 0 until points) {
            val freqA = VOICE_CURVE[i * 2]
            val freqB = VOICE_CURVE[(i + 1) * 2]
            if (frequencyHz in freqA..freqB) {
                val gainA = VOICE_CURVE[i * 2 + 1]
                val gainB = VOICE_CURVE[(i + 1) * 2 + 1]
                val span = freqB - freqA
                // Example: 1,850 Hz lies between 1,200 Hz (+2) and 2,500 Hz (+3.5), so t =
                // 650/1,300 = 0.5 and the gain is 2.75 dB. The span check stops a repeated
                // frequency from dividing by zero.
                val t = if (span <= 0f) 0f else (frequencyHz - freqA) / span
                return clampBandGain(gainA + (gainB - gainA) * t)
            }
        }
        // Reached when frequencyHz is NaN, since every comparison above is false for NaN.
        return 0f
    }

    /**
     * Log-spaced equalizer center frequencies between the lowest and highest
     * band; a single band sits at 1 kHz.
     */
    fun defaultBandCenterFrequencies(bandCount: Int): FloatArray {
        if (bandCount <= 0) return FloatArray(0)
        if (bandCount == 1) return floatArrayOf(LOWEST_BAND_HZ * 12.5f)

        // step is ln(150)/(count - 1); for 3 bands that is about 2.505, giving centers of 80,
        // about 980 and 12,000 Hz.
        val step = ln((HIGHEST_BAND_HZ / LOWEST_BAND_HZ).toDouble()).toFloat() / (bandCount - 1)
        return FloatArray(bandCount) { index ->
            val position = step * index
            LOWEST_BAND_HZ * exp(position.toDouble()).toFloat()
        }
    }

    /** Per-band bounded gains for [bandCount] bands spanning the voice band. */
    fun bandGains(bandCount: Int): FloatArray {
        val centers = defaultBandCenterFrequencies(bandCount)
        // For 3 bands, the centers 80, about 980 and 12,000 Hz give about -4, 1.27 and 0.75 dB.
        return bandGains(centers)
    }

    /** Per-band bounded gains derived from explicit band center frequencies. */
    fun bandGains(centerFrequenciesHz: FloatArray): FloatArray =
        FloatArray(centerFrequenciesHz.size) { index -> bandGainForFrequency(centerFrequenciesHz[index]) }

    /** Clamp an equalizer band gain into the bounded ±MAX_BAND_GAIN_DB range. */
    fun clampBandGain(gainDb: Float): Float =
        gainDb.coerceIn(-MAX_BAND_GAIN_DB, MAX_BAND_GAIN_DB)

    /**
     * Log-spaced multiband-compressor cutoff for [bandIndex]; fewer than two
     * bands use the highest band frequency.
     */
    fun compressorBandCutoffHz(bandIndex: Int, bandCount: Int): Float {
        // With fewer than two bands there is no span to divide, so the only cutoff is the top
        // bound, 12,000 Hz.
        if (bandCount <= 0) return HIGHEST_BAND_HZ
        if (bandCount == 1) return HIGHEST_BAND_HZ

        val step = ln((HIGHEST_BAND_HZ / LOWEST_BAND_HZ).toDouble()).toFloat() / (bandCount - 1)
        // Out-of-range indexes are clamped: index 9 of 5 bands yields 12,000 Hz, and a negative
        // index yields 80 Hz.
        val safeIndex = bandIndex.coerceIn(0, bandCount - 1)
        return LOWEST_BAND_HZ * exp((step * safeIndex).toDouble()).toFloat()
    }
}
