/*
 * Fetches a place's forecast from MET Norway's service over HTTP and caches one answer per device
 * in shared preferences. fetch is the entry point: it reads the cached entry through
 * readKeptAnswer and returns it while it is unexpired. Otherwise it calls requestAnswer with the
 * cached Last-Modified date, making the GET conditional. On a 304 it stores the cached answer
 * again with the new dates; on a 200 it parses the body with readAnswer and stores that through
 * keepAnswer. Both the request URL and the cache key write the coordinates to four decimals, and
 * the public helpers turn a parsed answer into a weather code, a day or night flag and a rounded
 * temperature pair based on local clock hours.
 */
package com.example.util

import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the forecast for a place from MET Norway's compact location forecast and keeps the
 * last answer in shared preferences, so it is asked for again only once it has expired.
 */
object MetNorwayWeatherSource {

    /** The compact location forecast endpoint. */
    private const val CODED_FORECAST_URL = "https://api.met.no/weatherapi/locationforecast/2.0/compact"

    /**
     * The endpoint in use: the system property `whocaller.metNorwayForecastUrl` when a run or test
     * sets one, else the coded endpoint.
     */
    private val FORECAST_URL: String
        get() = System.getProperty("whocaller.metNorwayForecastUrl")?.trim()?.takeIf { it.isNotEmpty() }
            ?: CODED_FORECAST_URL

    /** Identifies the app to the service. */
    const val USER_AGENT = "ExampleWeatherApp weather.example"

    /** The credit line for the forecast's source. */
    const val ATTRIBUTION = "Weather from MET Norway"

    /**
     * Each request is bounded by these connect and read limits. A timeout surfaces as an exception
     * inside requestAnswer, which turns it into a null answer.
     */
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 8_000

    /** How long an answer counts as fresh when the service gives no expiry. */
    private const val DEFAULT_VALIDITY_MS = 30L * 60L * 1000L

    /** How many hourly readings of the series are kept. */
    private const val HOURS_KEPT = 24

    /**
     * One preferences file holds a single cached entry, so fetching a different place overwrites
     * the previous place's answer instead of adding a second one.
     */
    private const val PREFS_NAME = "whocaller_sky_cache"

    /**
     * The entry is a JSON object written by keepAnswer and read back by readKeptAnswer, so the
     * field names in both methods must stay in step.
     */
    private const val KEY_CACHE = "cached_sky_json"

    /** The request URL for a place, with the coordinates written to four decimals. */
    fun forecastUrl(latitude: Double, longitude: Double): String = String.format(
        Locale.US,
        "%s?lat=%.4f&lon=%.4f",
        FORECAST_URL, latitude, longitude,
    )

    /**
     * The forecast for [latitude]/[longitude]: the kept answer while it is still fresh,
     * otherwise the service's answer, or null when no answer can be had.
     *
     * <p>The kept answer's Last-Modified date is sent along, so an unchanged forecast comes
     * back as a 304 and the kept answer is kept with the new expiry.
     */
    fun fetch(
        context: Context,
        latitude: Double,
        longitude: Double,
    ): SkyFetch? {
        // The current time is taken once, so the freshness check, the default expiry and the
        // answer's fetchedAtMillis all share one instant.
        val now = System.currentTimeMillis()
        val kept = readKeptAnswer(context, latitude, longitude)
        // A cached answer stored with an expiry 30 minutes after its fetch is returned unchanged,
        // with confirmedBySource false, for every call before then. After that the service is
        // asked, and the expired entry is still passed on for its Last-Modified date.
        if (kept != null && now < kept.expiresAtMillis) {
            return SkyFetch(kept.answer, confirmedBySource = false)
        }

        // A null from requestAnswer, meaning a network failure or a status other than 200 or 304,
        // ends the fetch with null even when an expired cached answer exists.
        val body = requestAnswer(latitude, longitude, ifModifiedSince = kept?.lastModified)
            ?: return null
        if (body.notModified) {
            // The kept answer is still current: keep it with the new date and expiry.
            return if (kept == null) {
                // A 304 with nothing cached leaves no answer to return.
                null
            } else {
                // The service's Expires header wins. Without one, the answer counts as fresh for
                // DEFAULT_VALIDITY_MS, 30 minutes, from now.
                val expiresAtMillis = body.expiresAtMillis ?: (now + DEFAULT_VALIDITY_MS)
                keepAnswer(
                    context, latitude, longitude, kept.answer,
                    lastModified = body.lastModified, expiresAtMillis = expiresAtMillis,
                )
                // Storing the entry again keeps the cached answer's own fetchedAtMillis, so only
                // the dates change.
                SkyFetch(kept.answer, confirmedBySource = true)
            }
        }
        // requestAnswer builds a 200 answer from readBody, which returns a String, so body is
        // non-null on this path.
        val text = body.body ?: return null

        // A body that cannot be parsed, or that has no temperature, gives null and leaves the
        // cache untouched.
        val answer = readAnswer(text, now) ?: return null
        val expiresAtMillis = body.expiresAtMillis ?: (now + DEFAULT_VALIDITY_MS)
        keepAnswer(
            context, latitude, longitude, answer,
            lastModified = body.lastModified, expiresAtMillis = expiresAtMillis,
        )
        return SkyFetch(answer, confirmedBySource = true)
    }

    /**
     * What MET Norway's compact forecast says, read out of the answer's JSON: the first hour
     * with a temperature gives the current reading, or null when the JSON has none.
     */
    fun readAnswer(json: String, fetchedAtMillis: Long): SkyAnswer? {
        // Malformed JSON is caught here and turned into null rather than thrown.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val properties = root.optJSONObject("properties") ?: return null
        val timeseries = properties.optJSONArray("timeseries") ?: return null
        if (timeseries.length() == 0) return null

        val series = ArrayList<SkyHour>()
        var nowestTemperatureC: Double? = null
        var nowestSymbolCode: String = ""
        var nowestHourUtcMillis = 0L
        // Entries without a readable time, a data object or a numeric air_temperature are skipped
        // entirely. They neither become the current reading nor use up a series slot.
        for (i in 0 until timeseries.length()) {
            val entry = timeseries.optJSONObject(i) ?: continue
            val timeUtcMillis = parseUtcTime(entry.optString("time", "")) ?: continue
            val data = entry.optJSONObject("data") ?: continue
            val instant = data.optJSONObject("instant")
            val details = instant?.optJSONObject("details")
            val temperatureC = details?.optDouble("air_temperature", Double.NaN)
                ?.takeIf { !it.isNaN() } ?: continue

            // Only the first valid entry, in the order served, sets the current reading. Its
            // symbol comes from that same entry even when empty, and later entries' symbols are
            // never consulted.
            if (nowestTemperatureC == null) {
                nowestTemperatureC = temperatureC
                nowestHourUtcMillis = timeUtcMillis
                nowestSymbolCode = symbolFrom(data)
            }
            // Only the first HOURS_KEPT readings make up the series.
            if (series.size < HOURS_KEPT) series.add(SkyHour(timeUtcMillis, temperatureC))
        }
        // A null here means no entry had a temperature.
        val temperatureC = nowestTemperatureC ?: return null
        return SkyAnswer(
            temperatureC = temperatureC,
            symbolCode = nowestSymbolCode,
            hourUtcMillis = nowestHourUtcMillis,
            fetchedAtMillis = fetchedAtMillis,
            series = series,
        )
    }

    /** The WMO weather code a MET Norway symbol code maps to, or 0 when none matches. */
    fun weatherCodeForSymbol(symbolCode: String): Int {
        // Trimming and lowercasing let " Rain_Night" match like "rain_night". Each test is a
        // prefix match, so longer names must come before their prefixes: "lightrainshowers_day"
        // gives 80 before "lightrain" (61) is tried, and "rainandthunder" gives 96 before "rain"
        // (63).
        val code = symbolCode.trim().lowercase(Locale.US)
        return when {
            code.startsWith("clearsky") -> 0
            code.startsWith("fair") -> 1
            code.startsWith("partlycloudy") -> 2
            code.startsWith("cloudy") -> 3
            code.startsWith("fog") -> 45
            code.startsWith("heavyrainandthunder") -> 96
            code.startsWith("lightrainandthunder") -> 96
            code.startsWith("rainandthunder") -> 96
            code.startsWith("snowandthunder") -> 99
            code.startsWith("sleetandthunder") -> 99
            code.contains("andthunder") && (code.contains("snow") || code.contains("sleet")) -> 99
            code.contains("andthunder") -> 96
            code.startsWith("thundersnow") -> 99
            code.startsWith("thunderrain") -> 96
            // The bare "thunder" test comes after every thunder combination, so it only catches
            // thunder names not matched above.
            code.startsWith("thunder") -> 95
            code.startsWith("heavyrainshowers") -> 82
            code.startsWith("lightrainshowers") -> 80
            code.startsWith("rainshowers") -> 81
            code.startsWith("heavyrain") -> 65
            code.startsWith("lightrain") -> 61
            code.startsWith("rain") -> 63
            code.startsWith("heavysleet") -> 67
            code.startsWith("lightsleet") -> 66
            code.startsWith("sleet") -> 66
            code.startsWith("heavysnowshowers") -> 86
            code.startsWith("snowshowers") -> 85
            code.startsWith("heavysnow") -> 75
            code.startsWith("lightsnow") -> 73
            code.startsWith("snow") -> 71
            else -> 0
        }
    }

    /**
     * Whether a MET Norway symbol names a daytime picture ("_day"), a night one ("_night"),
     * or null when it has neither suffix.
     */
    fun isDayForSymbol(symbolCode: String): Boolean? {
        // Uses the same normalisation as weatherCodeForSymbol. A symbol without a suffix, such as
        // "cloudy", gives null, as does an empty symbol.
        val code = symbolCode.trim().lowercase(Locale.US)
        return when {
            code.endsWith("_day") -> true
            code.endsWith("_night") -> false
            else -> null
        }
    }

    /**
     * The highest daylight temperature and the lowest night temperature of the answer's
     * series, rounded to whole degrees. Either falls back to the whole series' extreme when
     * the series has no hour of that kind, and both to the current temperature when the
     * series is empty.
     */
    fun dayAndNightRange(answer: SkyAnswer, timeZoneId: String): DayNightRange {
        // dayMax and dayMin track the whole series regardless of hour. nightMax collects the
        // highest daylight-hour temperature and nightMin the lowest temperature outside daylight
        // hours; these feed dayMaxC and nightMinC.
        var dayMax = Double.NEGATIVE_INFINITY
        var dayMin = Double.POSITIVE_INFINITY
        var nightMax = Double.NEGATIVE_INFINITY
        var nightMin = Double.POSITIVE_INFINITY
        for (hour in answer.series) {
            if (hour.temperatureC > dayMax) dayMax = hour.temperatureC
            if (hour.temperatureC < dayMin) dayMin = hour.temperatureC
            if (isDaylight(hour.timeUtcMillis, timeZoneId)) {
                if (hour.temperatureC > nightMax) nightMax = hour.temperatureC
            } else if (hour.temperatureC < nightMin) {
                nightMin = hour.temperatureC
            }
        }
        // dayMax stays at negative infinity only when the series has no hours, so the rounded
        // current temperature fills both fields.
        if (dayMax == Double.NEGATIVE_INFINITY) {
            val now = Math.round(answer.temperatureC).toInt()
            return DayNightRange(now, now)
        }
        // With local hours 08:00 at 12.4, 14:00 at 15.6 and 22:00 at 7.5, the daylight maximum
        // 15.6 becomes 16 and the night minimum 7.5 becomes 8. Math.round rounds halves upward, so
        // -2.5 becomes -2. Without any night hour, the second value falls back to the series
        // minimum.
        return DayNightRange(
            Math.round(if (nightMax != Double.NEGATIVE_INFINITY) nightMax else dayMax).toInt(),
            Math.round(if (nightMin != Double.POSITIVE_INFINITY) nightMin else dayMin).toInt(),
        )
    }

    /**
     * A whole-degree Celsius pair built by dayAndNightRange.
     */
    data class DayNightRange(val dayMaxC: Int, val nightMinC: Int)

    /** One hour of the series: when it begins and its temperature, in Celsius. */
    data class SkyHour(val timeUtcMillis: Long, val temperatureC: Double)

    /** The hour of day, 0-23, of [timeUtcMillis] on the wall clock of [timeZoneId]. */
    fun localHourOfDay(timeUtcMillis: Long, timeZoneId: String): Int {
        /**
         * An unknown zone id gives a GMT TimeZone, so hours are then read as UTC rather than the
         * call failing.
         */
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        calendar.timeInMillis = timeUtcMillis
        return calendar[Calendar.HOUR_OF_DAY]
    }

    /**
     * Daylight is fixed to local hours 6 through 17 inclusive, whatever the season or latitude.
     * For example, 17:59 counts as daylight and 18:00 does not.
     */
    fun isDaylight(timeUtcMillis: Long, timeZoneId: String): Boolean {
        val hour = localHourOfDay(timeUtcMillis, timeZoneId)
        return hour in 6..17
    }

    /**
     * One forecast answer: the current temperature and symbol, the hour they belong to, when
     * it was fetched, and the hourly series.
     */
    data class SkyAnswer(
        val temperatureC: Double,
        val symbolCode: String,
        val hourUtcMillis: Long,
        val fetchedAtMillis: Long,
        val series: List<SkyHour>,
    )

    /** What the service replied: the body on 200, or notModified on 304, with its dates. */
    private class Answer(
        val body: String?,
        val lastModified: String?,
        val expiresAtMillis: Long?,
        val notModified: Boolean,
    )

    /**
     * An answer, and whether the service confirmed it on this fetch rather than it being
     * taken from the cache while still fresh.
     */
    data class SkyFetch(val answer: SkyAnswer, val confirmedBySource: Boolean)

    /**
     * Holds a cached answer, the Last-Modified date to send back, and the instant it stops being
     * fresh. readKeptAnswer gives an empty lastModified when none was stored, and requestAnswer
     * treats empty like null.
     */
    private class KeptAnswer(
        val answer: SkyAnswer,
        val lastModified: String?,
        val expiresAtMillis: Long,
    )

    /**
     * Issues one GET and maps its status: 200 gives the body with its dates, 304 gives notModified
     * with no body, and anything else gives null.
     */
    private fun requestAnswer(
        latitude: Double,
        longitude: Double,
        ifModifiedSince: String?,
    ): Answer? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(forecastUrl(latitude, longitude)).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "application/json")
                // A gzip reply is inflated by readBody.
                setRequestProperty("Accept-Encoding", "gzip")
                if (!ifModifiedSince.isNullOrBlank()) {
                    // Lets the service answer 304 when nothing changed since the kept answer.
                    setRequestProperty("If-Modified-Since", ifModifiedSince)
                }
            }
            // Reading responseCode sends the request. Expires is parsed to milliseconds, or null
            // when missing or unreadable, so that fetch can fall back to the default validity.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Answer(
                    body = readBody(connection.inputStream, connection.contentEncoding),
                    lastModified = connection.getHeaderField("Last-Modified"),
                    expiresAtMillis = parseHttpDate(connection.getHeaderField("Expires")),
                    notModified = false,
                )
                // On a 304 without a Last-Modified header, the date that was sent is kept, so the
                // next conditional request can reuse it.
                HttpURLConnection.HTTP_NOT_MODIFIED -> Answer(
                    body = null,
                    lastModified = connection.getHeaderField("Last-Modified") ?: ifModifiedSince,
                    expiresAtMillis = parseHttpDate(connection.getHeaderField("Expires")),
                    notModified = true,
                )
                else -> null
            }
        } catch (e: Exception) {
            // Any failure to reach or read the service is logged and yields no answer.
            SafeLog.w("WeatherSource", "The weather service could not be reached", e)
            null
        } finally {
            // disconnect runs on every path, after the body has already been read into a String.
            connection?.disconnect()
        }
    }

    /**
     * Reads the whole stream as UTF-8 text, inflating it first when the Content-Encoding mentions
     * gzip. Closing the reader with use also closes the underlying stream.
     */
    private fun readBody(stream: InputStream, contentEncoding: String?): String {
        val source = if (contentEncoding?.contains("gzip", ignoreCase = true) == true) {
            GZIPInputStream(stream)
        } else {
            stream
        }
        return BufferedReader(InputStreamReader(source, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use {
            it.readText()
        }
    }

    /** The symbol code of the nearest forecast horizon that has one, or empty. */
    private fun symbolFrom(data: JSONObject): String {
        // Horizons are tried nearest first, so a 6-hour symbol is used only when the 1-hour
        // summary is missing or blank.
        for (key in listOf("next_1_hours", "next_6_hours", "next_12_hours")) {
            val summary = data.optJSONObject(key)?.optJSONObject("summary")
            val code = summary?.optString("symbol_code", "")?.trim().orEmpty()
            if (code.isNotEmpty()) return code
        }
        return ""
    }

    /** The cache keeps the place it belongs to - the weather of another corner is no answer. */
    private fun readKeptAnswer(context: Context, latitude: Double, longitude: Double): KeptAnswer? {
        // Stored text that cannot be read is logged and treated as no cached answer, so a request
        // to the service follows.
        return try {
            val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_CACHE, null) ?: return null
            val json = JSONObject(raw)
            // An entry stored for another place is ignored, so one for 59.9127,10.7461 is not used
            // for 59.9128,10.7461. Coordinates that round to the same four decimals share an
            // entry.
            if (json.optString("place", "") != placeKey(latitude, longitude)) return null
            val temperatureC = json.optDouble("temperature", Double.NaN)
            // Without a stored temperature, the entry cannot form an answer.
            if (temperatureC.isNaN()) return null
            val series = ArrayList<SkyHour>()
            val rawSeries = json.optJSONArray("series")
            if (rawSeries != null) {
                for (i in 0 until rawSeries.length()) {
                    // Each series hour is stored as a two-element array of time then temperature,
                    // the shape keepAnswer writes.
                    val pair = rawSeries.optJSONArray(i) ?: continue
                    series.add(SkyHour(pair.optLong(0), pair.optDouble(1, Double.NaN)))
                }
            }
            KeptAnswer(
                answer = SkyAnswer(
                    temperatureC = temperatureC,
                    symbolCode = json.optString("symbol", ""),
                    hourUtcMillis = json.optLong("hour", 0L),
                    fetchedAtMillis = json.optLong("fetchedAt", 0L),
                    series = series,
                ),
                lastModified = json.optString("lastModified", ""),
                expiresAtMillis = json.optLong("expiresAt", 0L),
            )
        } catch (e: Exception) {
            SafeLog.w("WeatherSource", "The kept forecast could not be read", e)
            null
        }
    }

    /**
     * Serialises the answer and its dates into the single cache slot. Failures are logged and
     * swallowed, so fetch still returns its answer.
     */
    private fun keepAnswer(
        context: Context,
        latitude: Double,
        longitude: Double,
        answer: SkyAnswer,
        lastModified: String?,
        expiresAtMillis: Long,
    ) {
        try {
            val series = JSONArray()
            for (hour in answer.series) {
                series.put(JSONArray().put(hour.timeUtcMillis).put(hour.temperatureC))
            }
            val json = JSONObject()
                .put("place", placeKey(latitude, longitude))
                .put("temperature", answer.temperatureC)
                .put("symbol", answer.symbolCode)
                .put("hour", answer.hourUtcMillis)
                .put("fetchedAt", answer.fetchedAtMillis)
                .put("lastModified", lastModified ?: "")
                .put("expiresAt", expiresAtMillis)
                .put("series", series)
            // apply commits to memory at once and writes to disk in the background, so fetch does
            // not wait on storage.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_CACHE, json.toString()).apply()
        } catch (e: Exception) {
            SafeLog.w("WeatherSource", "The forecast could not be kept", e)
        }
    }

    /** The place a kept answer belongs to, with the coordinates written to four decimals. */
    private fun placeKey(latitude: Double, longitude: Double): String =
        String.format(Locale.US, "%.4f,%.4f", latitude, longitude)

    /**
     * Reads the first 19 characters of an ISO time ("yyyy-MM-ddTHH:mm:ss") as UTC, ignoring
     * any zone suffix after them.
     */
    private fun parseUtcTime(text: String): Long? {
        val trimmed = text.trim()
        // Text shorter than the 19-character date and time pattern cannot hold a full timestamp.
        if (trimmed.length < 19) return null
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
                isLenient = false
            }
            // Only the first 19 characters are parsed, so times ending in "Z" or "+00:00" read as
            // the same UTC instant. Strict parsing rejects out-of-range fields such as hour 25.
            format.parse(trimmed.substring(0, 19))?.time
        } catch (e: Exception) {
            null
        }
    }

    /** An HTTP date header (RFC 1123) in milliseconds, or null when it is missing or unreadable. */
    private fun parseHttpDate(text: String?): Long? {
        // A missing or blank header yields null without attempting a parse.
        if (text.isNullOrBlank()) return null
        return try {
            // The US locale lets English day and month names parse. The zzz field reads the zone
            // name carried in the header itself.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("GMT")
                isLenient = false
            }
            format.parse(text)?.time
        } catch (e: Exception) {
            null
        }
    }
}
