/*
 * Runs a single DynamicsProcessing effect as a multiband compressor plus limiter for voice boost.
 * attach frees any old effect first. It then builds a new one on the given session, or on the
 * global mix when the session is refused, and gives every band of every channel the same
 * compressor settings. After that it sets the limiter on all channels, enables the effect and
 * stores it in effect. release and every failure path go through releaseQuietly, which disables
 * and then frees the effect and logs errors rather than throwing.
 */
package com.example.util

import android.media.audiofx.DynamicsProcessing
import android.os.Build

/**
 * Compressor and limiter for voice boost, built on [DynamicsProcessing]
 * (API 28 and up). The settings come from [VoiceBoostChain].
 *
 * [attach] returns false rather than throwing when the effect cannot be set
 * up, and releases anything it created on the way.
 */
object AudioBoostDynamics {

    private const val TAG = "AudioBoostDynamics"

    /** Band count used when the platform reports none or cannot be asked. */
    private const val DEFAULT_BANDS = 6

    /** Noise gate threshold, set very low so the gate practically never closes. */
    private const val NOISE_GATE_DB = -90f

    /** Expander strength for every band. A ratio of 1 does nothing. */
    private const val EXPANDER_RATIO = 1f

    /** Gain of 0 dB: leaves the level unchanged. */
    private const val NO_LEVEL_CHANGE_DB = 0f

    /**
     * Holds an effect only after attach has fully set it up and enabled it.
     */
    private var effect: DynamicsProcessing? = null

    /**
     * attach checks this before anything else, so older devices never construct the effect.
     */
    val isSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * Attach the compressor and limiter to [sessionId], replacing any previous
     * instance. Returns true only when the chain is actually enabled; a false
     * return leaves playback untouched.
     */
    fun attach(sessionId: Int): Boolean {
        if (!isSupported) return false
        // Freeing the old instance first keeps at most one effect stored, even when this attach
        // then fails.
        release()

        // Fall back to the global output mix (session 0) when the session is refused.
        val created = create(sessionId)
            ?: create(0)
            ?: return false

        return try {
            // A reported channel count below one is raised to one, so at least channel 0 gets its
            // bands set.
            val channels = created.channelCount.coerceAtLeast(1)
            val bands = bandCountOf(created)
            val compressor = VoiceBoostChain.compressionSettings()

            // Every band gets the same compressor values and only the cutoff differs. With 2
            // channels and 6 bands, that is 12 calls.
            for (channel in 0 until channels) {
                for (band in 0 until bands) {
                    created.setMbcBandByChannelIndex(
                        channel,
                        band,
                        DynamicsProcessing.MbcBand(
                            true,                               // inUse
                            cutoffOf(created, channel, band, bands),
                            compressor.attackMs,                // attackTime
                            compressor.releaseMs,               // releaseTime
                            compressor.ratio,                   // ratio
                            compressor.thresholdDb,             // threshold
                            compressor.kneeDb,                  // kneeWidth
                            NOISE_GATE_DB,                      // noiseGateThreshold
                            EXPANDER_RATIO,                     // expanderRatio
                            NO_LEVEL_CHANGE_DB,                 // preGain
                            NO_LEVEL_CHANGE_DB                  // postGain
                        )
                    )
                }
            }

            // The limiter ceiling is passed as the limiter threshold, and a post-gain of 0 leaves
            // the output level as it is.
            val limiter = VoiceBoostChain.limiterSettings()
            created.setLimiterAllChannelsTo(
                DynamicsProcessing.Limiter(
                    true,                               // inUse
                    true,                               // enabled
                    0,                                  // linkGroup
                    limiter.attackMs,                   // attackTime
                    limiter.releaseMs,                  // releaseTime
                    limiter.ratio,                      // ratio
                    limiter.ceilingDb,                  // threshold
                    0f                                  // postGain
                )
            )

            // The effect is enabled before it is stored. A throw here leaves effect null, and the
            // catch frees created.
            created.setEnabled(true)
            effect = created
            true
        } catch (error: Exception) {
            SafeLog.w(
                TAG,
                "The loud parts of the voice were not held in check on this phone: ${error.message}"
            )
            // created was never stored in effect, so it has to be freed here directly.
            releaseQuietly(created)
            false
        }
    }

    /** Let go of the effect, if any. Safe to call in any state. */
    fun release() {
        val current = effect
        // The field is cleared before freeing, so a failed release still leaves no stale reference
        // behind.
        effect = null
        releaseQuietly(current)
    }

    private fun create(sessionId: Int): DynamicsProcessing? {
        // Construction itself is where a bad session turns up.
        return try {
            DynamicsProcessing(sessionId)
        } catch (error: Exception) {
            SafeLog.d(TAG, "This phone would not take the voice limiter on this call: ${error.message}")
            null
        }
    }

    private fun bandCountOf(created: DynamicsProcessing): Int {
        // Fall back to DEFAULT_BANDS when the count is zero or cannot be read.
        return try {
            // This is read from the effect's config before any band has been set.
            val reported = created.config.mbcBandCount
            if (reported > 0) reported else DEFAULT_BANDS
        } catch (error: Exception) {
            DEFAULT_BANDS
        }
    }

    private fun cutoffOf(
        created: DynamicsProcessing,
        channel: Int,
        band: Int,
        bands: Int
    ): Float {
        return try {
            // This is the platform's cutoff in Hz for this band. For example, a reported 0 for
            // band 2 of 6 falls back to compressorBandCutoffHz(2, 6).
            val reported = created.getMbcBandByChannelIndex(channel, band).cutoffFrequency
            // Use the chain's own cutoff when the platform reports none.
            if (reported > 0f) reported else VoiceBoostChain.compressorBandCutoffHz(band, bands)
        } catch (error: Exception) {
            // When reading the band fails, the chain's cutoff is used the same way as for a zero
            // value.
            VoiceBoostChain.compressorBandCutoffHz(band, bands)
        }
    }

    private fun releaseQuietly(target: DynamicsProcessing?) {
        if (target == null) return
        try {
            // Disabling and releasing sit in separate try blocks, so a throw from one still lets
            // the other run.
            target.setEnabled(false)
        } catch (error: Exception) {
            SafeLog.w(TAG, "The voice limiter did not let go cleanly: ${error.message}")
        }
        try {
            target.release()
        } catch (error: Exception) {
            SafeLog.w(TAG, "The voice limiter was not let go of cleanly: ${error.message}")
        }
    }
}
