/*
 * Keeps a user-editable list of world-clock cities and formats each city's time, date, day or
 * night state and offset from the device's zone. The city list is stored as a JSON array of
 * objects in the "whocaller_prefs" shared preferences. The editing calls addCity and removeCity
 * each reload that list, change it, save it back and return the new list, so callers should use
 * their return value as the current state. The formatting helpers take an optional Date, so a
 * screen can render every city for one shared instant.
 */
package com.example.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object WorldClockManager {
    private const val TAG = "WorldClockManager"
    private const val PREFS_KEY = "world_clock_cities_json"

    /**
     * Each city is keyed by id, and addCity also treats a matching name and country pair as a
     * duplicate, so two entries may share timeZoneId, as Mumbai and New Delhi do.
     */
    data class WorldClockCity(
        val id: String,
        val name: String,
        val country: String,
        val timeZoneId: String,
        val flagEmoji: String
    )

    /**
     * Returned whenever nothing usable is stored, including when the stored array is empty.
     */
    val DEFAULT_CITIES = listOf(
        WorldClockCity("delhi", "New Delhi", "India", "Asia/Kolkata", "🇮🇳"),
        WorldClockCity("london", "London", "United Kingdom", "Europe/London", "🇬🇧"),
        WorldClockCity("new_york", "New York", "United States", "America/New_York", "🇺🇸"),
        WorldClockCity("dubai", "Dubai", "United Arab Emirates", "Asia/Dubai", "🇦🇪"),
        WorldClockCity("tokyo", "Tokyo", "Japan", "Asia/Tokyo", "🇯🇵")
    )

    /**
     * Ids here match those in DEFAULT_CITIES, so adding a preset that is already shown is rejected
     * by addCity's id check.
     */
    val PRESET_GLOBAL_CITIES = listOf(
        WorldClockCity("london", "London", "United Kingdom", "Europe/London", "🇬🇧"),
        WorldClockCity("new_york", "New York", "United States", "America/New_York", "🇺🇸"),
        WorldClockCity("los_angeles", "Los Angeles", "United States", "America/Los_Angeles", "🇺🇸"),
        WorldClockCity("chicago", "Chicago", "United States", "America/Chicago", "🇺🇸"),
        WorldClockCity("toronto", "Toronto", "Canada", "America/Toronto", "🇨🇦"),
        WorldClockCity("vancouver", "Vancouver", "Canada", "America/Vancouver", "🇨🇦"),
        WorldClockCity("dubai", "Dubai", "United Arab Emirates", "Asia/Dubai", "🇦🇪"),
        WorldClockCity("doha", "Doha", "Qatar", "Asia/Qatar", "🇶🇦"),
        WorldClockCity("riyadh", "Riyadh", "Saudi Arabia", "Asia/Riyadh", "🇸🇦"),
        WorldClockCity("tokyo", "Tokyo", "Japan", "Asia/Tokyo", "🇯🇵"),
        WorldClockCity("singapore", "Singapore", "Singapore", "Asia/Singapore", "🇸🇬"),
        WorldClockCity("hong_kong", "Hong Kong", "China", "Asia/Hong_Kong", "🇭🇰"),
        WorldClockCity("shanghai", "Shanghai", "China", "Asia/Shanghai", "🇨🇳"),
        WorldClockCity("seoul", "Seoul", "South Korea", "Asia/Seoul", "🇰🇷"),
        WorldClockCity("bangkok", "Bangkok", "Thailand", "Asia/Bangkok", "🇹🇭"),
        WorldClockCity("kuala_lumpur", "Kuala Lumpur", "Malaysia", "Asia/Kuala_Lumpur", "🇲🇾"),
        WorldClockCity("jakarta", "Jakarta", "Indonesia", "Asia/Jakarta", "🇮🇩"),
        WorldClockCity("mumbai", "Mumbai", "India", "Asia/Kolkata", "🇮🇳"),
        WorldClockCity("delhi", "New Delhi", "India", "Asia/Kolkata", "🇮🇳"),
        WorldClockCity("paris", "Paris", "France", "Europe/Paris", "🇫🇷"),
        WorldClockCity("berlin", "Berlin", "Germany", "Europe/Berlin", "🇩🇪"),
        WorldClockCity("frankfurt", "Frankfurt", "Germany", "Europe/Berlin", "🇩🇪"),
        WorldClockCity("zurich", "Zurich", "Switzerland", "Europe/Zurich", "🇨🇭"),
        WorldClockCity("rome", "Rome", "Italy", "Europe/Rome", "🇮🇹"),
        WorldClockCity("madrid", "Madrid", "Spain", "Europe/Madrid", "🇪🇸"),
        WorldClockCity("amsterdam", "Amsterdam", "Netherlands", "Europe/Amsterdam", "🇳🇱"),
        WorldClockCity("sydney", "Sydney", "Australia", "Australia/Sydney", "🇦🇺"),
        WorldClockCity("melbourne", "Melbourne", "Australia", "Australia/Melbourne", "🇦🇺"),
        WorldClockCity("auckland", "Auckland", "New Zealand", "Pacific/Auckland", "🇳🇿"),
        WorldClockCity("cairo", "Cairo", "Egypt", "Africa/Cairo", "🇪🇬"),
        WorldClockCity("johannesburg", "Johannesburg", "South Africa", "Africa/Johannesburg", "🇿🇦"),
        WorldClockCity("istanbul", "Istanbul", "Turkey", "Europe/Istanbul", "🇹🇷"),
        WorldClockCity("sao_paulo", "São Paulo", "Brazil", "America/Sao_Paulo", "🇧🇷"),
        WorldClockCity("buenos_aires", "Buenos Aires", "Argentina", "America/Argentina/Buenos_Aires", "🇦🇷"),
        WorldClockCity("honolulu", "Honolulu", "United States", "Pacific/Honolulu", "🇺🇸")
    )

    /**
     * Builds a pseudo-city for the device's own zone, with id "local_gps". The weather city name
     * is used unless it is blank, "London" or "Weather". In that case the name comes from the zone
     * id, so "America/New_York" gives "New York" and an id with no slash, such as "UTC", is used
     * whole. The country comes from the default locale's display country.
     */
    fun getLocalGpsClockCity(context: Context): WorldClockCity {
        val tz = TimeZone.getDefault()
        val weatherCity = WeatherService.weatherState.value?.city
        val cityName = if (weatherCity.isNullOrBlank() || weatherCity == "London" || weatherCity == "Weather") {
            val tzId = tz.id // e.g., "America/New_York"
            tzId.substringAfterLast("/").replace("_", " ").ifBlank { "Local GPS" }
        } else {
            weatherCity
        }
        val countryName = java.util.Locale.getDefault().displayCountry.ifBlank { "Current Location" }
        
        return WorldClockCity(
            id = "local_gps",
            name = cityName,
            country = countryName,
            timeZoneId = tz.id,
            flagEmoji = "📍"
        )
    }

    fun getTimeFormatted(city: WorldClockCity, is24Hour: Boolean = false, date: Date = Date()): String {
        // The 24-hour pattern includes seconds, while the 12-hour pattern gives minutes and an
        // AM/PM marker.
        val format = if (is24Hour) "HH:mm:ss" else "hh:mm a"
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between callers.
        val sdf = SimpleDateFormat(format, Locale.getDefault())
        try {
            sdf.timeZone = TimeZone.getTimeZone(city.timeZoneId)
        } catch (e: Exception) {
            SafeLog.e(TAG, "Invalid timezone ${city.timeZoneId}, falling back to UTC", e)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
        }
        return sdf.format(date)
    }

    fun getDateFormatted(city: WorldClockCity, date: Date = Date()): String {
        val sdf = SimpleDateFormat("EEE, d MMM", Locale.getDefault())
        try {
            sdf.timeZone = TimeZone.getTimeZone(city.timeZoneId)
        } catch (e: Exception) {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
        }
        return sdf.format(date)
    }

    fun isDaytime(city: WorldClockCity, date: Date = Date()): Boolean {
        val calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone(city.timeZoneId))
        calendar.time = date
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        // Both ends are inclusive hours, so 06:00 through 17:59 local to the city counts as
        // daytime.
        return hour in 6..17
    }

    fun getTimeDifferenceFormatted(city: WorldClockCity, date: Date = Date()): String {
        val localTz = TimeZone.getDefault()
        val cityTz = TimeZone.getTimeZone(city.timeZoneId)

        // Offsets are taken at the given instant, so daylight saving in either zone is reflected.
        val localOffset = localTz.getOffset(date.time)
        val cityOffset = cityTz.getOffset(date.time)

        // Worked example with the device in Asia/Kolkata (+19800000 ms) and the city in
        // Europe/London in winter (0): the difference is -19800000. That gives 5 hours and 30
        // minutes, so the result is "-5h 30m behind".
        val diffMillis = cityOffset - localOffset
        if (diffMillis == 0) {
            return "Same time"
        }

        val absDiff = abs(diffMillis)
        val hours = (absDiff / (1000 * 60 * 60)).toInt()
        // Whole minutes left after removing full hours, so a 45-minute offset such as Nepal's
        // shows as "0h 45m".
        val minutes = ((absDiff / (1000 * 60)) % 60).toInt()

        val sign = if (diffMillis > 0) "+" else "-"
        val diffText = if (minutes > 0) {
            "$hours" + "h $minutes" + "m"
        } else {
            "$hours" + "h"
        }

        val relativeWord = if (diffMillis > 0) "ahead" else "behind"

        return "${sign}${diffText} ${relativeWord}"
    }

    fun loadSelectedCities(context: Context): List<WorldClockCity> {
        val prefs = context.getSharedPreferences("whocaller_prefs", Context.MODE_PRIVATE)
        val json = prefs.getString(PREFS_KEY, null)

        // A missing or blank preference is treated as first use.
        if (json.isNullOrBlank()) {
            return DEFAULT_CITIES
        }

        return try {
            val jsonArray = JSONArray(json)
            val list = mutableListOf<WorldClockCity>()
            // Missing fields get fallbacks, such as "UTC" for the zone. An element that is not an
            // object makes getJSONObject throw, which discards the whole stored list in favour of
            // the defaults.
            for (i in 0 until jsonArray.length()) {
                val cityJson = jsonArray.getJSONObject(i)
                list.add(
                    WorldClockCity(
                        id = cityJson.optString("id", "city_$i"),
                        name = cityJson.optString("name", "Unknown"),
                        country = cityJson.optString("country", ""),
                        timeZoneId = cityJson.optString("timeZoneId", "UTC"),
                        flagEmoji = cityJson.optString("flagEmoji", "🌐")
                    )
                )
            }
            // An empty saved array also yields the defaults, so removing every city brings the
            // default set back on the next load.
            if (list.isNotEmpty()) list else DEFAULT_CITIES
        } catch (e: Exception) {
            SafeLog.e(TAG, "Failed to parse saved world clock cities: ${e.message}")
            DEFAULT_CITIES
        }
    }

    fun saveSelectedCities(context: Context, cities: List<WorldClockCity>) {
        val jsonArray = JSONArray()
        cities.forEach { city ->
            val cityJson = JSONObject()
            cityJson.put("id", city.id)
            cityJson.put("name", city.name)
            cityJson.put("country", city.country)
            cityJson.put("timeZoneId", city.timeZoneId)
            cityJson.put("flagEmoji", city.flagEmoji)
            jsonArray.put(cityJson)
        }

        val prefs = context.getSharedPreferences("whocaller_prefs", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so an immediate loadSelectedCities sees the new list.
        prefs.edit().putString(PREFS_KEY, jsonArray.toString()).apply()
    }

    fun addCity(context: Context, city: WorldClockCity): List<WorldClockCity> {
        val current = loadSelectedCities(context).toMutableList()
        // On a duplicate, the loaded list is returned without saving anything.
        if (current.any { it.id == city.id || (it.name == city.name && it.country == city.country) }) {
            return current
        }
        current.add(city)
        saveSelectedCities(context, current)
        return current
    }

    fun removeCity(context: Context, cityId: String): List<WorldClockCity> {
        // Removes every entry with that id and saves, even when nothing matched.
        val current = loadSelectedCities(context).filter { it.id != cityId }
        saveSelectedCities(context, current)
        return current
    }
}
