/*
 * Turns a latitude and longitude into shareable text: a Google Maps query link with an optional
 * escaped label, a message prefixed with SHARE_PHRASE, and a description with hemisphere letters.
 * All three use one six-decimal coordinate formatter. readCurrentLocationWithReason checks
 * LocationServicesStatus first and only then asks LocationTrackerHelper for a position. It maps
 * the outcome to a Result whose Unavailable value says why no position came back. Failures to read
 * or record are logged by exception class name and not thrown, except cancellation.
 */
package com.example.util

import android.content.Context
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs

object LocationShareHelper {
    private const val LOG_TAG = "LocationShare"
    const val SHARE_PHRASE = "Here is my live location right now:"

    private const val COORDINATE_SCALE = 1_000_000.0
    private const val HEX_DIGITS = "0123456789ABCDEF"
    /**
     * Bytes whose character is in this set pass through escapeValue unchanged; parentheses are
     * absent, so a label cannot break the (label) suffix that mapsLink adds.
     */
    private const val UNRESERVED_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'"

    data class Position(val latitude: Double, val longitude: Double)

    /**
     * NONE is paired only with a non-null position in readCurrentLocationWithReason; every other
     * value comes with a null position.
     */
    enum class Unavailable {
        NONE,
        PERMISSION_MISSING,
        LOCATION_OFF,
        NO_POSITION_YET,
        SHARING_PAUSED,
        FAILED
    }

    data class Result(
        val position: Position?,
        val reason: Unavailable
    )

    fun mapsLink(
        latitude: Double,
        longitude: Double,
        label: String? = null
    ): String {
        val coordinates = "${formatCoordinate(latitude)},${formatCoordinate(longitude)}"
        /**
         * A null or whitespace-only label gives bare coordinates; mapsLink(48.8584, 2.2945,
         * "Tower") yields the query 48.8584,2.2945(Tower).
         */
        val safeLabel = label?.trim().orEmpty()
        val destination = if (safeLabel.isEmpty()) {
            coordinates
        } else {
            "$coordinates(${escapeValue(safeLabel)})"
        }
        return "https://maps.google.com/?q=$destination"
    }

    fun shareMessage(
        latitude: Double,
        longitude: Double,
        label: String? = null
    ): String {
        return "$SHARE_PHRASE\n${mapsLink(latitude, longitude, label)}"
    }

    fun describe(
        latitude: Double,
        longitude: Double
    ): String {
        // Signs move into the letters, with zero counted as north or east: describe(-33.8688,
        // 151.2093) gives 33.8688° S, 151.2093° E.
        val latitudeHemisphere = if (latitude >= 0.0) "N" else "S"
        val longitudeHemisphere = if (longitude >= 0.0) "E" else "W"
        return "${formatCoordinate(abs(latitude))}° $latitudeHemisphere, " +
            "${formatCoordinate(abs(longitude))}° $longitudeHemisphere"
    }

    fun canBeShared(
        latitude: Double,
        longitude: Double
    ): Boolean {
        // Exactly (0, 0) counts as no fix rather than a real place, while (0.0, 5.0) still passes.
        return !latitude.isNaN() &&
            !longitude.isNaN() &&
            !latitude.isInfinite() &&
            !longitude.isInfinite() &&
            (latitude != 0.0 || longitude != 0.0)
    }

    suspend fun readCurrentLocation(context: Context): Position? {
        return readCurrentLocationWithReason(context).position
    }

    suspend fun readCurrentLocationWithReason(
        context: Context
    ): Result {
        // Checked before any read, so a switched-off location setting reports LOCATION_OFF without
        // calling LocationTrackerHelper.
        if (!LocationServicesStatus.isLocationOnAwayFromTheScreen(context)) {
            return Result(position = null, reason = Unavailable.LOCATION_OFF)
        }
        return try {
            val snapshot = LocationTrackerHelper.readDeviceLocation(context)
            val location = snapshot.location
            if (location != null) {
                // A fix that fails canBeShared, such as (0, 0), is reported as NO_POSITION_YET,
                // not FAILED.
                if (canBeShared(location.latitude, location.longitude)) {
                    Result(
                        Position(location.latitude, location.longitude),
                        Unavailable.NONE
                    )
                } else {
                    Result(null, Unavailable.NO_POSITION_YET)
                }
            } else {
                Result(
                    null,
                    snapshot.reason.toUnavailable()
                )
            }
        } catch (failure: CancellationException) {
            // Caught before the general Exception handler because it is also an Exception, so
            // coroutine cancellation propagates instead of becoming FAILED.
            throw failure
        } catch (failure: Exception) {
            // Only the exception class name is logged, not its message.
            SafeLog.w(LOG_TAG, "The position could not be read (${failure.javaClass.simpleName})")
            Result(null, Unavailable.FAILED)
        }
    }

    fun confirmShared(
        latitude: Double,
        longitude: Double
    ) {
        // Recording is best effort: any exception is logged and swallowed, so the caller's share
        // flow carries on.
        try {
            LocationTrackerHelper.confirmLocationShared(latitude, longitude)
        } catch (failure: Exception) {
            SafeLog.w(LOG_TAG, "The shared place could not be recorded (${failure.javaClass.simpleName})")
        }
    }

    private fun LocationTrackerHelper.LocationUnavailableReason?.toUnavailable(): Unavailable {
        return when (this) {
            LocationTrackerHelper.LocationUnavailableReason.PERMISSION_MISSING ->
                Unavailable.PERMISSION_MISSING
            LocationTrackerHelper.LocationUnavailableReason.SHARING_PAUSED ->
                Unavailable.SHARING_PAUSED
            LocationTrackerHelper.LocationUnavailableReason.LOCATION_SWITCHED_OFF ->
                Unavailable.LOCATION_OFF
            // A missing reason is treated the same as having no position yet.
            LocationTrackerHelper.LocationUnavailableReason.NO_POSITION_YET,
            null -> Unavailable.NO_POSITION_YET
        }
    }

    // Rounds to six decimals and drops trailing zeros; NaN, infinity and negative zero give "0".
    private fun formatCoordinate(value: Double): String {
        if (value.isNaN() || value.isInfinite()) {
            return "0"
        }
        // For example, 12.3456789 scales to 12345678.9, rounds to 12345679 and gives 12.345679.
        // The value 40.5 prints as 40.500000 and trims to 40.5, and 10.0 trims to 10.
        val rounded = (Math.round(value * COORDINATE_SCALE) / COORDINATE_SCALE)
        val text = String.format(Locale.US, "%.6f", rounded)
            .let { formatted ->
                if (formatted.indexOf('.') >= 0) {
                    formatted.trimEnd('0').trimEnd('.')
                } else {
                    formatted
                }
            }
        return text.takeIf { it != "-0" && it != "-0.0" } ?: "0"
    }

    // Percent-encodes every UTF-8 byte outside the unreserved set.
    private fun escapeValue(value: String): String {
        return buildString(value.toByteArray(Charsets.UTF_8).size) {
            value.toByteArray(Charsets.UTF_8).forEach { byte ->
                val code = byte.toInt() and 0xFF
                // Each byte becomes a char from 0 to 255. Bytes of multibyte characters are 0x80
                // or above and never in the set, so é (C3 A9) becomes %C3%A9 and a space becomes
                // %20.
                val character = code.toChar()
                if (UNRESERVED_CHARACTERS.contains(character)) {
                    append(character)
                } else {
                    append('%')
                    append(HEX_DIGITS[code shr 4])
                    append(HEX_DIGITS[code and 0x0F])
                }
            }
        }
    }
}
