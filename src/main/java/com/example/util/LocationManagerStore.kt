/*
 * Keeps the saved places as one JSON string under a single key in encrypted preferences. Reads go
 * through readAll, which hands the string to decode. Save and delete take the mutex, read the
 * whole list, change it in memory and write the full list back through encode and writeAll.
 * Because every change rewrites the whole list, the mutex stops two changes from each writing a
 * list that lacks the other's edit. Storage failures are logged and become an empty list or a
 * skipped write rather than being thrown.
 */
package com.example.util

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The places the user has kept, stored as a JSON list in encrypted preferences on the phone.
 *
 * - Only complete places are read back: a non-blank id and two coordinates. Anything partial or damaged is
 *   left out.
 * - A coordinate that is not a real number is written as zero.
 * - Saves and deletes run one at a time under [writer], so two quick changes do not drop each other.
 */
object LocationManagerStore {
    private const val TAG = "LocationManagerStore"

    /** Encrypted preferences file that holds the places. */
    private const val PREFS_NAME = "whocaller_saved_places"

    /** Key of the place list inside the preferences file. */
    private const val KEY_PLACES = "saved_places"

    private const val KEY_ID = "id"
    private const val KEY_LABEL = "label"
    private const val KEY_LATITUDE = "latitude"
    private const val KEY_LONGITUDE = "longitude"

    /** Serialises read-modify-write cycles of the place list. */
    private val writer = Mutex()

    /** The kept places; empty when none has been kept or they could not be read. */
    suspend fun locations(context: Context): List<SavedLocation> =
        withContext(Dispatchers.IO) { readAll(context) }

    /** Adds a place, or replaces the kept place with the same id. */
    suspend fun save(context: Context, location: SavedLocation) {
        withContext(Dispatchers.IO) {
            writer.withLock {
                // The read happens inside the lock so that it cannot miss a change that another
                // save or delete is about to write.
                val places = readAll(context).toMutableList()
                // Ids stay unique in the stored list: a matching id is replaced where it stands,
                // keeping its position, and a new id is added at the end.
                val index = places.indexOfFirst { it.id == location.id }
                if (index >= 0) {
                    places[index] = location
                } else {
                    places.add(location)
                }
                writeAll(context, places)
            }
        }
    }

    /** Removes the kept place with the given id. */
    suspend fun delete(context: Context, id: String) {
        withContext(Dispatchers.IO) {
            writer.withLock {
                // Deleting an id that is not stored still rewrites the same list, and nothing
                // tells the caller that no place was removed.
                val places = readAll(context).filter { it.id != id }
                writeAll(context, places)
            }
        }
    }

    /** Reads the places from the encrypted preferences; empty when nothing is stored or reading fails. */
    private fun readAll(context: Context): List<SavedLocation> {
        // A missing key and a failed read both end as an empty list here, so callers cannot tell
        // the two apart.
        val written = try {
            SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS_NAME)
                .getString(KEY_PLACES, null)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept places could not be read from the phone", e)
            null
        } ?: return emptyList()

        return decode(written)
    }

    /** Overwrites the stored places; a failure is logged. */
    private fun writeAll(context: Context, places: List<SavedLocation>) {
        try {
            SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS_NAME)
                .edit()
                .putString(KEY_PLACES, encode(places))
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept places could not be written to the phone", e)
        }
    }

    /** Turns the places into the JSON list that is stored. */
    internal fun encode(places: List<SavedLocation>): String {
        val list = JSONArray()
        for (place in places) {
            // Coordinates pass through safeCoordinate because org.json rejects NaN and infinite
            // doubles with a JSONException, which would abort the whole write.
            val jsonLocation = JSONObject()
                .put(KEY_ID, place.id)
                .put(KEY_LABEL, place.label)
                .put(KEY_LATITUDE, safeCoordinate(place.latitude))
                .put(KEY_LONGITUDE, safeCoordinate(place.longitude))
            list.put(jsonLocation)
        }
        return list.toString()
    }

    /**
     * Reads the stored JSON list back. Entries without an id or without both coordinates are skipped;
     * unreadable text gives an empty list.
     */
    internal fun decode(written: String): List<SavedLocation> {
        return try {
            val list = JSONArray(written)
            val places = ArrayList<SavedLocation>()
            for (i in 0 until list.length()) {
                // Entries that are not objects, such as a bare number or null, are skipped and do
                // not fail the list.
                val jsonLocation = list.optJSONObject(i) ?: continue
                val id = jsonLocation.optString(KEY_ID).trim()
                if (id.isEmpty()) continue
                // NaN marks a missing or non-numeric coordinate. Encode never writes NaN, so it
                // cannot be mistaken for a stored value.
                val latitude = jsonLocation.optDouble(KEY_LATITUDE, Double.NaN)
                val longitude = jsonLocation.optDouble(KEY_LONGITUDE, Double.NaN)
                // For example, [{"id":" a ","latitude":1,"longitude":2},{"id":"b","latitude":3}]
                // yields one place, with id "a" and label "", because the second entry has no
                // longitude.
                if (latitude.isNaN() || longitude.isNaN()) continue
                places.add(
                    SavedLocation(
                        id = id,
                        label = jsonLocation.optString(KEY_LABEL).trim(),
                        latitude = latitude,
                        longitude = longitude,
                    )
                )
            }
            places
        } catch (e: Exception) {
            SafeLog.w(TAG, "The kept places could not be read back", e)
            // Text that cannot be parsed as a JSON array ends here and discards every entry.
            emptyList()
        }
    }

    /** Replaces NaN and infinite coordinates with zero. */
    private fun safeCoordinate(value: Double): Double =
        if (value.isNaN() || value.isInfinite()) 0.0 else value
}
