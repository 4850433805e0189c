/*
 * Holds local caller-name renames in memory until the cloud reports the same name. record stores
 * one, localNameFor reads it, confirm drops it once the cloud agrees, and forget drops it
 * outright; all go through personKeyFor, so differently formatted numbers with one canonical key
 * share an entry.
 */
package com.example.data.api

import com.example.data.model.ContactKeyRules
import java.util.concurrent.ConcurrentHashMap

object CallerNameOverrides {

    private data class LocalName(val name: String, val changedAt: Long)

    // personKey -> latest local rename. personKey is the canonical number key, or the
    // trimmed phone when no canonical key can be made.
    private val localNames = ConcurrentHashMap<String, LocalName>()

    fun record(phone: String, name: String) {
        val key = personKeyFor(phone)
        /**
         * An empty key means a blank phone, and every method here ignores it.
         */
        if (key.isEmpty()) return
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        localNames[key] = LocalName(trimmed, System.currentTimeMillis())
    }

    fun localNameFor(phone: String): String? {
        val key = personKeyFor(phone)
        if (key.isEmpty()) return null
        return localNames[key]?.name
    }

    fun confirm(phone: String, cloudName: String) {
        val key = personKeyFor(phone)
        if (key.isEmpty()) return
        val current = localNames[key] ?: return
        // Case is ignored, so a cloud "ann" clears a local "Ann"; on a mismatch the local rename
        // stays.
        if (current.name.equals(cloudName.trim(), ignoreCase = true)) {
            localNames.remove(key, current)
        }
    }

    fun forget(phone: String) {
        val key = personKeyFor(phone)
        if (key.isEmpty()) return
        localNames.remove(key)
    }

    fun personKeyFor(phone: String): String {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return ""
        val canon = ContactKeyRules.canonicalKey(trimmed)
        return if (canon.isNotEmpty()) canon else trimmed
    }
}
