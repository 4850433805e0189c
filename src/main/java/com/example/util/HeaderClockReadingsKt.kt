/*
 * Builds the rows for the header clock strip from a list of world clock cities.
 * headerClockReadings formats one instant in each city's own zone with a single SimpleDateFormat,
 * and relies on resolveHeaderClockZone to fall back to the device zone for blank or unrecognised
 * ids. headerCountryReadings builds the shorter country rows and leaves time formatting to
 * WorldClockManager.getTimeFormatted.
 */
@file:JvmName("HeaderClockReadingsKt")

package com.example.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * This is a twelve-hour clock with an AM/PM marker whose text comes from the default locale.
 */
private const val HEADER_CLOCK_PATTERN = "hh:mm a"

/**
 * Renders every tracked clock for the header for the given instant, in list
 * order, pairing each city with the local time of its own zone.
 *
 * Pure: [nowMillis] is passed in and the formatter takes its zone from
 * [SimpleDateFormat.setTimeZone] rather than [TimeZone.setDefault], so the
 * JVM-wide default state is never mutated.
 */
fun headerClockReadings(
    clocks: List<WorldClockManager.WorldClockCity>,
    nowMillis: Long,
): List<HeaderClockReading> {
    if (clocks.isEmpty()) return emptyList()

    val instant = Date(nowMillis)
    val formatter = SimpleDateFormat(HEADER_CLOCK_PATTERN, Locale.getDefault())
    // The formatter is created per call and reused across cities. Its zone is reset before each
    // format, so no city inherits the previous city's zone.
    return clocks.map { city ->
        formatter.timeZone = resolveHeaderClockZone(city.timeZoneId)
        HeaderClockReading(
            id = city.id,
            flagEmoji = city.flagEmoji,
            name = city.name,
            country = city.country.trim(),
            time = formatter.format(instant),
        )
    }
}

// TimeZone.getTimeZone never throws and silently substitutes GMT for an id it does not
// recognise, so an unrecognised id must be told apart from the genuine "GMT" id by its id.
private fun resolveHeaderClockZone(timeZoneId: String): TimeZone {
    val trimmed = timeZoneId.trim()
    // A blank id falls back to the device zone.
    if (trimmed.isEmpty()) return TimeZone.getDefault()

    val zone = TimeZone.getTimeZone(trimmed)
    // An id such as "Mars/Base" comes back as GMT and is replaced by the device zone. "GMT"
    // itself, or any id beginning with "GMT+" or "GMT-", is kept as resolved even when it comes
    // back as plain GMT.
    val resolvedUnknownIdToGmt = zone.id == "GMT" &&
        trimmed != "GMT" &&
        !trimmed.startsWith("GMT+") &&
        !trimmed.startsWith("GMT-")
    return if (resolvedUnknownIdToGmt) TimeZone.getDefault() else zone
}

/**
 * Renders every tracked country for the header for a single instant.
 * Delegates formatting to [WorldClockManager.getTimeFormatted].
 */
fun headerCountryReadings(
    cities: List<WorldClockManager.WorldClockCity>,
    now: Date,
    is24Hour: Boolean = false
): List<HeaderCountryReading> {
    if (cities.isEmpty()) return emptyList()
    return cities.map { city ->
        HeaderCountryReading(
            id = city.id,
            flagEmoji = city.flagEmoji,
            time = WorldClockManager.getTimeFormatted(city, is24Hour, now)
        )
    }
}
