/*
 * Models one queued change and converts it to and from JSON, where fromJson returns null for
 * records whose kind name is unknown or whose trimmed key is empty.
 */
package com.example.data.sync

import kotlin.text.trim
import org.json.JSONObject

/** One queued change: a key of the given kind and its value. */
data class PendingWork(
    val kind: PendingWorkKind,
    val key: String,
    val value: String,
    val attempts: Int = 0,
    val notBefore: Long = 0L
) {
    /**
     * Uses only kind and key, so FAVOURITE with key 42 gives FAVOURITE:42 whatever its value.
     */
    val id: String get() = "${kind.name}:$key"

    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind.name)
        put("key", key)
        put("value", value)
        put("attempts", attempts)
        put("notBefore", notBefore)
    }

    companion object {
        fun fromJson(raw: JSONObject): PendingWork? {
            // A missing or unknown kind name makes valueOf throw, and runCatching turns that into
            // null.
            val kind = runCatching { PendingWorkKind.valueOf(raw.optString("kind")) }.getOrNull() ?: return null
            val key = raw.optString("key").trim()
            if (key.isEmpty()) return null
            return PendingWork(
                kind = kind,
                key = key,
                value = raw.optString("value"),
                attempts = raw.optInt("attempts", 0),
                notBefore = raw.optLong("notBefore", 0L)
            )
        }
    }
}
