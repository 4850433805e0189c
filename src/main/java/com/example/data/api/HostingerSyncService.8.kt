/*
 * Merges queued local edits into a JSON personal backup and uploads that backup to the server.
 * applyPendingWork deep-copies a base payload and makes sure its four collections exist. It then
 * passes each queued item, in list order, to a helper for that item's kind, which edits the copy
 * in place and fills in details from the local caller table. writeCloudPersonalBackup wraps a
 * payload with the account identity, a SHA-256 hash and a delta flag, then posts it. Any failure
 * is returned as false rather than thrown.
 */
package com.example.data.api

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactKeyRules
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.PendingWork
import com.example.data.sync.PendingWorkKind
import com.example.util.AppConfig
import com.example.util.SafeLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object HostingerSyncService {
    /**
     * Every request this object makes reuses this one client from AppConfig.buildPinnedClient.
     */
    val client = AppConfig.buildPinnedClient()

    val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Uploads a delta personal-backup payload (`incrementalDelta=true`) to the
     * server's profile backup. Returns whether the server reported success.
     */
    suspend fun writeCloudPersonalBackup(
        context: Context,
        userPrefs: UserPreferencesRepository,
        data: JSONObject
    ): Boolean {
        return try {
            val (deviceId, userPhone, userEmail) = cloudAccountIdentity(context, userPrefs)

            val bodyJson = JSONObject().apply {
                put("deviceId", deviceId)
                put("userPhone", userPhone)
                put("userEmail", userEmail)
                // payloadHash is the SHA-256 of the delta itself.
                put("payloadHash", sha256Hex(data.toString()))
                put("incrementalDelta", true)
                put("backupData", data)
            }

            val requestBody = bodyJson.toString().toRequestBody(JSON_MEDIA_TYPE)
            val builder = Request.Builder()
                .url("$BASE_URL?action=backup_profile_data")
                .post(requestBody)
            // This runs on the builder before build() is called below, so whatever it sets is
            // carried by the request that is sent.
            applySessionAuth(builder)

            // execute() blocks the calling thread. use closes the response on every path,
            // including the early return@use false.
            client.newCall(builder.build()).execute().use { response ->
                val bodyString = response.body?.string()
                if (!response.isSuccessful) {
                    SafeLog.w("HostingerSync", "The waiting changes HTTP ${response.code}")
                    return@use false
                }
                // An empty or non-JSON body parses to null, which yields false instead of an
                // exception.
                val json = runCatching { JSONObject(bodyString ?: "") }.getOrNull()
                json?.optBoolean("success", false) ?: false
            }
        } catch (e: Exception) {
            SafeLog.w("HostingerSync", "The waiting changes could not be written: ${e.javaClass.simpleName}")
            // Any exception, network errors included, ends as false, and only the exception's
            // class name is logged.
            false
        }
    }

    private fun sha256Hex(value: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte is printed as two lowercase hex digits, so the 32-byte digest becomes 64
            // characters. For example, the byte -1 prints as "ff".
            digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Applies each [PendingWork] item to a copy of [base] and returns the
     * merged payload.
     */
    suspend fun applyPendingWork(
        base: JSONObject,
        work: List<PendingWork>,
        db: WhoCallerDatabase
    ): JSONObject {
        // Round-tripping through a string gives a deep copy, so nothing below changes base.
        val merged = JSONObject(base.toString())

        // Each collection is fetched, or created and attached to merged. The helpers edit these
        // same references, so their changes appear in the returned object.
        val favorites = merged.optJSONArray("favorites")
            ?: JSONArray().also { merged.put("favorites", it) }
        val taggedCallers = merged.optJSONArray("taggedCallers")
            ?: JSONArray().also { merged.put("taggedCallers", it) }
        val favoriteCategories = merged.optJSONObject("favoriteCategories")
            ?: JSONObject().also { merged.put("favoriteCategories", it) }
        val customTags = merged.optJSONArray("customTags")
            ?: JSONArray().also { merged.put("customTags", it) }

        // Items apply in list order, so a later item for a key overrides an earlier one. For
        // example, FAVOURITE "1" followed by "0" for the same key leaves no entry.
        for (item in work) {
            when (item.kind) {
                PendingWorkKind.FAVOURITE -> applyFavourite(favorites, item, db)
                PendingWorkKind.FAVOURITE_CATEGORY -> applyFavouriteCategory(favoriteCategories, item)
                PendingWorkKind.CONTACT_LABEL -> applyContactLabel(taggedCallers, favorites, item, db)
                PendingWorkKind.LABEL_LIST -> applyLabelList(customTags, item)
            }
        }

        return merged
    }

    private suspend fun applyFavourite(
        favorites: JSONArray,
        item: PendingWork,
        db: WhoCallerDatabase
    ) {
        // Only the exact value "1" favourites a contact. Every other value unfavourites it.
        val shouldFavorite = item.value == "1"
        val index = indexOfPerson(favorites, item.key)
        if (!shouldFavorite) {
            // Unfavouriting drops the entry from the payload.
            if (index >= 0) favorites.remove(index)
            return
        }

        // When no caller row exists, a new entry falls back to the key as its phone and to default
        // values.
        val caller = db.callerDao().getCallerByPhone(item.key)
        if (index >= 0) {
            // If the matched slot is not an object, the item is skipped silently.
            val obj = favorites.optJSONObject(index) ?: return
            obj.put("isFavorite", true)
            // Refresh the entry from the local caller row.
            if (caller != null) {
                obj.put("phone", caller.phone)
                obj.put("name", caller.name)
                obj.put("tag", caller.tag)
                obj.put("notes", caller.notes)
                obj.put("rating", caller.rating)
                obj.put("ratingsCount", caller.ratingsCount)
            }
        } else {
            favorites.put(JSONObject().apply {
                put("phone", caller?.phone ?: item.key)
                put("name", caller?.name ?: "")
                put("tag", caller?.tag ?: "")
                put("isFavorite", true)
                put("notes", caller?.notes ?: "")
                put("rating", caller?.rating ?: 0.0f)
                put("ratingsCount", caller?.ratingsCount ?: 0)
            })
        }
    }

    private fun applyFavouriteCategory(categories: JSONObject, item: PendingWork) {
        val newValue = item.value.trim()
        // A blank value is ignored, so this path cannot clear a category.
        if (newValue.isEmpty()) return
        // Existing keys may be formatted differently for the same contact, so
        // match them by their canonical key.
        val existingKey = categories.keys().asSequence().firstOrNull {
            ContactKeyRules.canonicalKey(it) == item.key
        }
        if (existingKey != null) {
            categories.put(existingKey, newValue)
        } else {
            // No existing entry for this contact.
            categories.put(item.key, newValue)
        }
    }

    private suspend fun applyContactLabel(
        taggedCallers: JSONArray,
        favorites: JSONArray,
        item: PendingWork,
        db: WhoCallerDatabase
    ) {
        // Empty labels are ignored.
        val newValue = item.value.trim()
        if (newValue.isEmpty()) return
        val caller = db.callerDao().getCallerByPhone(item.key)
        val tagIndex = indexOfPerson(taggedCallers, item.key)
        if (tagIndex >= 0) {
            // For an existing entry only tag and, when a caller row exists, phone are refreshed.
            // Name, notes and rating stay unchanged.
            val obj = taggedCallers.optJSONObject(tagIndex) ?: return
            obj.put("tag", newValue)
            if (caller != null) obj.put("phone", caller.phone)
        } else {
            taggedCallers.put(JSONObject().apply {
                put("phone", caller?.phone ?: item.key)
                put("name", caller?.name ?: "")
                put("tag", newValue)
                put("notes", caller?.notes ?: "")
                // A new entry copies the favourite and blocked flags from the caller row, or uses
                // false when there is no row.
                put("isFavorite", caller?.isFavorite ?: false)
                put("isBlocked", caller?.isBlocked ?: false)
                put("rating", caller?.rating ?: 0.0f)
                put("ratingsCount", caller?.ratingsCount ?: 0)
            })
        }

        // Also carry the new label into the favourites entry if it exists.
        val favIndex = indexOfPerson(favorites, item.key)
        if (favIndex >= 0) {
            // Only an existing favourite gets the label. No favourite entry is created here.
            val obj = favorites.optJSONObject(favIndex)
            obj?.put("tag", newValue)
        }
    }

}
