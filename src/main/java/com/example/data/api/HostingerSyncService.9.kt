/*
 * Holds the data shapes and org.json helpers used when syncing with a cloud backend. The helpers
 * search JSON arrays for a label or a contact phone, merge a pending label change into a tag list,
 * and turn gallery photos into JSON text and back. Small result types describe backups, lookup
 * tiers, failed name writes and phonebook acknowledgements. Nothing here keeps state:
 * applyLabelList edits the array it is handed in place, and it uses indexOfLabel to find an
 * existing entry first.
 */
package com.example.data.api

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.data.model.PhoneCommentEntity
import com.example.data.sync.PendingWork
import org.json.JSONArray
import org.json.JSONObject

class HostingerSyncService {

    private data class DirectoryVerdict(
        val isSpam: Boolean,
        val categoryName: String?,
        val categoryId: String?,
        val score: Int,
        val cacheTtlSeconds: Long?,
        val stamp: String
    )

    data class CloudSyncRatingsResult(
        val callers: List<CallerEntity>,
        val comments: List<PhoneCommentEntity>
    )

    /**
     * Apply one label change to a current list. The trimmed value is added only
     * when no entry matches it (case-insensitively); an empty value removes the
     * matching entry.
     */
    private fun applyLabelList(customTags: JSONArray, item: PendingWork) {
        val label = item.value.trim()
        /**
         * indexOfLabel ignores case, so a pending "VIP" is not added when the list already holds
         * "vip".
         */
        val index = indexOfLabel(customTags, label)
        if (label.isEmpty()) {
            if (index >= 0) {
                customTags.remove(index)
            }
        } else if (index < 0) {
            customTags.put(label)
        }
    }

    /**
     * Returns the position of the first object whose phone field, after
     * ContactKeyRules.canonicalKey, equals key, or -1 if none does. Key is compared as given, so
     * it must already be canonical to match. Elements that are not objects are skipped.
     */
    private fun indexOfPerson(list: JSONArray, key: String): Int {
        if (key.isEmpty()) return -1
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            if (ContactKeyRules.canonicalKey(item.optString("phone", "")) == key) return i
        }
        return -1
    }

    private fun indexOfLabel(list: JSONArray, label: String): Int {
        // An empty label returns -1 at once without scanning, so it never locates an entry.
        if (label.isEmpty()) return -1
        for (i in 0 until list.length()) {
            if (list.optString(i, "").equals(label, ignoreCase = true)) return i
        }
        return -1
    }

    /**
     * Outcome of reading this phone's personal backup from the cloud: no backup
     * exists, a backup was found, or the cloud could not be reached.
     */
    internal sealed interface CloudPersonalBackup {
        object Absent : CloudPersonalBackup

        data class Found(val data: JSONObject) : CloudPersonalBackup

        object Unreachable : CloudPersonalBackup
    }

    /**
     * The lookup tier a caller is asked about. `DEEP_LOOKUP` is the only
     * billable kind.
     */
    enum class CallerLookupKind {
        BASIC_IDENTIFICATION,
        DEEP_LOOKUP;

        val isBillable: Boolean get() = this == DEEP_LOOKUP
    }

    /**
     * Carries the status of a failed name write so a caller can choose whether to resend it. For
     * example, 404 gives isWorthRetrying false, while 503 or 0 gives true.
     */
    class NameWriteException(val statusCode: Int, message: String) : Exception(message) {
        /**
         * Whether repeating the exact same write could succeed: no status (0),
         * a timeout (408), throttling (429) or a server-side failure (5xx).
         * Any other status is treated as permanent.
         */
        val isWorthRetrying: Boolean
            get() = statusCode == 0 || statusCode == 408 || statusCode == 429 || statusCode >= 500
    }

    data class GalleryPhotoItem(
        val id: Int,
        val handle: String,
        val photoUrl: String,
        val caption: String,
        val createdAt: Long
    ) {
        /**
         * Writes the same five keys that fromJson reads, so a round trip keeps every field.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id); put("handle", handle); put("photoUrl", photoUrl)
            put("caption", caption); put("createdAt", createdAt)
        }

        companion object {
            /**
             * Missing or mistyped keys fall back to 0 or an empty string instead of failing.
             */
            fun fromJson(obj: JSONObject): GalleryPhotoItem = GalleryPhotoItem(
                id = obj.optInt("id", 0),
                handle = obj.optString("handle", ""),
                photoUrl = obj.optString("photoUrl", ""),
                caption = obj.optString("caption", ""),
                createdAt = obj.optLong("createdAt", 0)
            )

            fun listToJson(list: List<GalleryPhotoItem>): String {
                val arr = JSONArray()
                list.forEach { arr.put(it.toJson()) }
                return arr.toString()
            }

            /**
             * Blank text yields an empty list without trying to parse it.
             */
            fun listFromJson(jsonStr: String): List<GalleryPhotoItem> {
                if (jsonStr.isBlank()) return emptyList()
                // getJSONObject throws on any element that is not an object. The catch then
                // discards the whole list, including items already read, rather than returning a
                // partial result.
                return try {
                    val arr = JSONArray(jsonStr)
                    val list = mutableListOf<GalleryPhotoItem>()
                    for (i in 0 until arr.length()) {
                        list.add(fromJson(arr.getJSONObject(i)))
                    }
                    list
                } catch (e: Exception) {
                    emptyList()
                }
            }
        }
    }

    data class PhonebookBackupAck(
        val acceptedKeys: List<String>,
        val acceptedDeletedKeys: List<String>,
        val cursor: String,
        val serverTimestamp: Long
    )

}
