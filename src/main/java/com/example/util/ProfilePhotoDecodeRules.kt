/*
 * Chooses a power-of-two sample size so a photo's sampled decode stays within both a per-side
 * limit and a total pixel budget. sampleSizeFor drives the search and calls decodedPixels to size
 * each candidate.
 */
package com.example.util

import kotlin.ranges.coerceAtLeast

/**
 * Pure decode-safety policy for user-chosen profile photos. Android's BitmapFactory.Options target
 * power-of-two SAMPLING, not an exact width/height, so this validates the sampled decoded size.
 */
object ProfilePhotoDecodeRules {
    const val MAX_DECODED_DIMENSION = 1024
    const val MAX_DECODED_PIXELS = 1024L * 1024L
    const val MAX_AVATAR_DIMENSION = 512

    fun isDecodable(width: Int, height: Int): Boolean = width > 0 && height > 0

    fun decodedPixels(width: Int, height: Int, sampleSize: Int): Long {
        val sample = sampleSize.coerceAtLeast(1)
        // Ceiling division, so a width of 1025 at sample 2 counts as 513 columns; negative sizes
        // count as zero.
        val sampledWidth = (width.coerceAtLeast(0) + sample - 1) / sample
        val sampledHeight = (height.coerceAtLeast(0) + sample - 1) / sample
        return sampledWidth.toLong() * sampledHeight.toLong()
    }

    fun sampleSizeFor(
        width: Int,
        height: Int,
        maxDimension: Int = MAX_DECODED_DIMENSION,
    ): Int {
        if (!isDecodable(width, height)) return 1
        val target = maxDimension.coerceAtLeast(1)
        var sample = 1
        // Doubles the sample until both sides and the pixel count fit, or it reaches 64; 4000x3000
        // stops at 4, giving 1000x750.
        while (sample < 64 &&
            (
                (width - 1) / sample + 1 > target ||
                    (height - 1) / sample + 1 > target ||
                    decodedPixels(width, height, sample) > MAX_DECODED_PIXELS
                )
        ) {
            sample = sample shl 1
        }
        return sample
    }
}
