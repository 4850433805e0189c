/*
 * Turns typed or shared coordinate text into checked latitude and longitude values, and turns
 * values back into readable text. validate parses the form fields with readNumber and checks
 * ranges in a fixed order. It stops at the first failure and returns a Problem, which messageFor
 * maps to a line for the screen. readPointFromUriText reads a pasted link instead, trying a q=
 * pair and then the text after the scheme, with the same range checks. Nothing here holds state,
 * so calls can come in any order.
 */
package com.example.ui.screens

import java.util.Locale

/**
 * Validation for the location manager.
 */
object LocationManagerValidation {

    // The valid envelope a coordinate must sit inside to point anywhere real.
    const val MIN_LATITUDE = -90.0
    const val MAX_LATITUDE = 90.0
    const val MIN_LONGITUDE = -180.0
    const val MAX_LONGITUDE = 180.0

    // Rounding scale for six decimal places.
    private const val COORDINATE_SCALE = 1_000_000.0

    /** Why a pin cannot be written. */
    enum class Problem {
        LABEL_MISSING,
        LATITUDE_MISSING,
        LATITUDE_NOT_A_NUMBER,
        LATITUDE_OUT_OF_RANGE,
        LONGITUDE_MISSING,
        LONGITUDE_NOT_A_NUMBER,
        LONGITUDE_OUT_OF_RANGE,
    }

    /**
     * Ready carries the parsed values without rounding. Rejected carries only the first problem
     * found, so a form with several bad fields reports them one at a time.
     */
    sealed interface Outcome {
        data class Ready(val latitude: Double, val longitude: Double) : Outcome
        data class Rejected(val problem: Problem) : Outcome
    }

    /** True when the value is a real, finite number inside the latitude range. */
    fun isRealLatitude(value: Double): Boolean =
        !value.isNaN() && !value.isInfinite() && value in MIN_LATITUDE..MAX_LATITUDE

    /** True when the value is a real, finite number inside the longitude range. */
    fun isRealLongitude(value: Double): Boolean =
        !value.isNaN() && !value.isInfinite() && value in MIN_LONGITUDE..MAX_LONGITUDE

    /**
     * Validate the fields as typed and either hand back the readable
     * coordinates to write, or say exactly what is wrong.
     */
    fun validate(label: String, latitudeText: String, longitudeText: String): Outcome {
        // Checks run label, then latitude, then longitude, and the first failure wins, so a blank
        // label hides any coordinate errors.
        if (label.isBlank()) return Outcome.Rejected(Problem.LABEL_MISSING)

        // A null from readNumber is split by whether the raw text is blank: "abc" gives
        // LATITUDE_NOT_A_NUMBER, while "  " gives LATITUDE_MISSING.
        val latitude = readNumber(latitudeText)
            ?: return Outcome.Rejected(
                if (latitudeText.isBlank()) Problem.LATITUDE_MISSING else Problem.LATITUDE_NOT_A_NUMBER,
            )
        if (!isRealLatitude(latitude)) return Outcome.Rejected(Problem.LATITUDE_OUT_OF_RANGE)

        val longitude = readNumber(longitudeText)
            ?: return Outcome.Rejected(
                if (longitudeText.isBlank()) Problem.LONGITUDE_MISSING else Problem.LONGITUDE_NOT_A_NUMBER,
            )
        if (!isRealLongitude(longitude)) return Outcome.Rejected(Problem.LONGITUDE_OUT_OF_RANGE)

        return Outcome.Ready(latitude, longitude)
    }

    /** A line of plain words for the screen to show, one per problem. */
    fun messageFor(problem: Problem): String = when (problem) {
        // The when has no else, so a new Problem constant will not compile until it gets a line
        // here.
        Problem.LABEL_MISSING -> "Give this place a name, so you recognise it later."
        Problem.LATITUDE_MISSING -> "Add the latitude of this place."
        Problem.LATITUDE_NOT_A_NUMBER -> "The latitude should be a number, like 12.9716."
        Problem.LATITUDE_OUT_OF_RANGE -> "A latitude runs from -90 to 90. This one sits outside that."
        Problem.LONGITUDE_MISSING -> "Add the longitude of this place."
        Problem.LONGITUDE_NOT_A_NUMBER -> "The longitude should be a number, like 77.5946."
        Problem.LONGITUDE_OUT_OF_RANGE -> "A longitude runs from -180 to 180. This one sits outside that."
    }

    /**
     * Render a coordinate with a fixed number of decimal places and no
     * stray trailing zeros, so 12.971598 shown back to us reads exactly
     * as 12.971598.
     *
     * Non-finite input has no sensible readable form, so it comes back
     * blank rather than as "NaN".
     */
    fun formatCoordinate(value: Double): String {
        if (value.isNaN() || value.isInfinite()) return ""
        // Example: 12.9715984 scales to 12971598.4, rounds to 12971598 and divides back to
        // 12.971598. The %.6f format then fixes the digits so no binary tail shows.
        val scaled = value * COORDINATE_SCALE
        val rounded = Math.round(scaled) / COORDINATE_SCALE
        var text = String.format(Locale.US, "%.6f", rounded)
        if (text.contains('.')) {
            // Trailing zeros go first, then a bare dot, so 12.500000 becomes 12.5 and 45.000000
            // becomes 45. Locale.US keeps the dot as the separator, which this trim depends on.
            text = text.trimEnd('0').trimEnd('.')
        }
        // A tiny negative such as -0.0000001 prints as -0.000000 and trims to -0, and this turns
        // it into 0.
        if (text == "-0" || text == "-0.0") text = "0"
        return text
    }

    /** A readable "<lat>, <lng>" string. */
    fun coordinateLine(latitude: Double, longitude: Double): String =
        "${formatCoordinate(latitude)}, ${formatCoordinate(longitude)}"

    /**
     * Pull a latitude and longitude out of a shared map link.
     *
     * The `q=` parameter is tried first; when it holds no readable pair,
     * the part after the scheme and before any `?` is read instead.
     *
     * Null when the text holds no readable pair, or when the pair it
     * holds falls off the earth (the same rule the form applies).
     */
    fun readPointFromUriText(text: String): Pair<Double, Double>? {
        if (text.isBlank()) return null
        val query = text.trim()
        // For text with q=12.97,77.59(Home), everything after the first q= up to the bracket is
        // kept, giving 12.97,77.59. The empty default means text without q= skips this branch.
        val cut = query.substringAfter("q=", "")
            .substringBefore("(")
            .trim()
        if (cut.isNotEmpty()) {
            readPointFromPair(cut)?.let { return it }
        }
        // For geo:12.97,77.59?z=10 this keeps 12.97,77.59. It is read only when the q= branch
        // found nothing usable.
        val fromUri = query.substringAfter(':', "").substringBefore('?').trim()
        return readPointFromPair(fromUri)
    }

    private fun readPointFromPair(raw: String): Pair<Double, Double>? {
        val parts = raw.split(',')
        // Only the first two comma parts are read, so a third value such as an altitude is
        // ignored.
        if (parts.size < 2) return null
        val latitude = parts[0].trim().toDoubleOrNull() ?: return null
        val longitude = parts[1].trim().toDoubleOrNull() ?: return null
        if (!isRealLatitude(latitude) || !isRealLongitude(longitude)) return null
        // A point at exactly 0,0 is treated as empty.
        if (latitude == 0.0 && longitude == 0.0) return null
        return latitude to longitude
    }

    /**
     * Read the number in a field, including a decimal written with a comma.
     */
    private fun readNumber(raw: String): Double? {
        var text = raw.trim()
        if (text.isEmpty()) return null
        // "12,97" is a decimal comma, not twelve hundred and ninety-seven.
        if (text.count { it == ',' } == 1 && !text.contains('.')) {
            text = text.replace(',', '.')
        }
        // Text with more than one comma, or a comma beside a dot such as 1,234.5, is left
        // unchanged and fails here as null.
        return text.toDoubleOrNull()
    }
}
