/*
 * Computes a warm screen tint for a given minute of the day by interpolating linearly between
 * fixed keyframes of colour and intensity. lightNow reads the minute from a TimeSource, by default
 * the device clock, and passes it to lightAt. lightAt finds the pair of keyframes around that
 * minute, blends each channel and clamps the intensity. The first and last keyframes are
 * identical, so the cycle joins smoothly at midnight.
 */
package com.example.util

import java.util.Calendar
import kotlin.math.roundToInt

object EyeProtectorEngine {
    const val MAX_INTENSITY = 0.12f
    const val MINUTES_IN_DAY = 24 * 60
    const val MIN_INTENSITY = 0.06f

    /**
     * Gives minutes since local midnight, 0 to 1439, from the default-zone calendar.
     */
    val systemTimeSource = TimeSource {
        val calendar = Calendar.getInstance()
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
    }

    // Warm light colour and intensity at fixed minutes of the day; values in between are interpolated.
    val keyframes = listOf(
        Keyframe(0, 224, 138, 46, MAX_INTENSITY),
        Keyframe(300, 228, 150, 62, 0.11f),
        Keyframe(540, 244, 205, 165, 0.060f),
        Keyframe(1080, 243, 190, 134, 0.075f),
        Keyframe(1260, 238, 162, 86, 0.100f),
        Keyframe(1380, 231, 145, 51, 0.115f),
        Keyframe(MINUTES_IN_DAY, 224, 138, 46, MAX_INTENSITY),
    )

    // Returns null when the minute lies outside 0..MINUTES_IN_DAY.
    fun lightAt(minuteOfDay: Int): WarmLight? {
        if (minuteOfDay !in 0..MINUTES_IN_DAY) return null

        // Minute 1440 is folded to 0, whose keyframe has the same values as the last one.
        val normalizedMinute = if (minuteOfDay == MINUTES_IN_DAY) 0 else minuteOfDay
        var before = keyframes.first()
        var after = keyframes.last()

        for (index in 0 until keyframes.lastIndex) {
            val candidateBefore = keyframes[index]
            val candidateAfter = keyframes[index + 1]
            // Neighbouring ranges share their end points, so a minute that sits on a keyframe
            // picks the earlier pair. For example, 540 falls in 300..540 and gives step 1.
            if (normalizedMinute in candidateBefore.minuteOfDay..candidateAfter.minuteOfDay) {
                before = candidateBefore
                after = candidateAfter
                break
            }
        }

        val span = (after.minuteOfDay - before.minuteOfDay).toFloat()
        // For example, minute 420 lies in 300..540, so span is 240 and step is 0.5, and red blends
        // 228 and 244 to 236.
        val step = if (span <= 0f) {
            0f
        } else {
            (normalizedMinute - before.minuteOfDay).toFloat() / span
        }

        return WarmLight(
            red = blend(before.red, after.red, step),
            green = blend(before.green, after.green, step),
            blue = blend(before.blue, after.blue, step),
            intensity = lerp(before.intensity, after.intensity, step)
                .coerceIn(MIN_INTENSITY, MAX_INTENSITY),
        )
    }

    fun lightNow(timeSource: TimeSource = systemTimeSource): WarmLight? =
        lightAt(timeSource.minuteOfDay())

    fun currentMinuteOfDay(): Int =
        systemTimeSource.minuteOfDay()

    private fun blend(from: Int, to: Int, step: Float): Int =
        lerp(from.toFloat(), to.toFloat(), step).roundToInt().coerceIn(0, 255)

    private fun lerp(from: Float, to: Float, step: Float): Float =
        from + (to - from) * step

    data class Keyframe(
        val minuteOfDay: Int,
        val red: Int,
        val green: Int,
        val blue: Int,
        val intensity: Float,
    )

    fun interface TimeSource {
        fun minuteOfDay(): Int
    }

    data class WarmLight(
        val red: Int,
        val green: Int,
        val blue: Int,
        val intensity: Float,
    ) {
        /**
         * Means red is at least green and green is above blue; every keyframe meets this.
         */
        val isWarm: Boolean get() = red >= green && green > blue
    }
}
