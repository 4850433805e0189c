/*
 * Reconciles an existing and an incoming record for the same caller, and derives a lookup key from
 * a primary phone string with a fallback. merge starts from the incoming record, keeps the
 * existing phone, and takes each incoming field only when it holds a meaningful value.
 */
package com.example.data.model

import com.example.util.isPlaceholderCallerName

object CallerKeyMerge {
    /**
     * Kept as a quoted, comma-separated list, which GENERIC_NAMES parses back into a set of bare
     * lowercase names.
     */
    const val GENERIC_NAMES_SQL =
        "'unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null'"

    private val GENERIC_NAMES = GENERIC_NAMES_SQL.split(",")
        .map { it.trim().trim('\'') }
        .toSet()

    /**
     * Uses the fallback's key only when the primary yields an empty key, so if both are empty the
     * result is empty.
     */
    fun canonicalKey(primary: String, fallback: String = ""): String {
        val key = ContactKeyRules.canonicalKey(primary)
        if (key.isNotEmpty()) return key
        return ContactKeyRules.canonicalKey(fallback)
    }

    private fun isRealName(name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        if (trimmed.lowercase() in GENERIC_NAMES) return false
        if (isPlaceholderCallerName(trimmed)) return false
        return true
    }

    fun merge(existing: CallerEntity, incoming: CallerEntity): CallerEntity {
        val mergedName = when {
            isRealName(incoming.name) -> incoming.name
            else -> existing.name
        }
        val mergedTag = when {
            // Tag is compared ignoring case and surrounding spaces, unlike location and carrier
            // below, which must match their default text exactly.
            incoming.tag.isNotBlank() && incoming.tag.trim().lowercase() != "unknown" -> incoming.tag
            else -> existing.tag
        }
        val mergedNotes = when {
            incoming.notes.isNotBlank() -> incoming.notes
            else -> existing.notes
        }
        val mergedLocation = when {
            incoming.location.isNotBlank() && incoming.location != "Unknown Location" -> incoming.location
            else -> existing.location
        }
        val mergedCarrier = when {
            incoming.carrier.isNotBlank() && incoming.carrier != "Mobile Carrier" -> incoming.carrier
            else -> existing.carrier
        }
        val mergedRating = when {
            incoming.rating > 0f -> incoming.rating
            else -> existing.rating
        }
        // Uses the same test as rating, so the count always belongs to the chosen rating. For
        // example, existing 4.2 with 10 ratings and incoming 0 keeps 4.2 and 10.
        val mergedRatingsCount = when {
            incoming.rating > 0f -> incoming.ratingsCount
            else -> existing.ratingsCount
        }

        // Fields not listed come from incoming. isSpam follows incoming even when false, while the
        // flags are ORed and the counts take the larger value.
        return incoming.copy(
            phone = existing.phone,
            name = mergedName,
            tag = mergedTag,
            notes = mergedNotes,
            location = mergedLocation,
            carrier = mergedCarrier,
            rating = mergedRating,
            ratingsCount = mergedRatingsCount,
            isSpam = incoming.isSpam,
            spamCategory = incoming.spamCategory ?: existing.spamCategory,
            spamCount = maxOf(existing.spamCount, incoming.spamCount),
            isVerified = existing.isVerified || incoming.isVerified,
            isContact = existing.isContact || incoming.isContact,
            isFavorite = existing.isFavorite || incoming.isFavorite,
            favoriteOrder = if (existing.isFavorite) existing.favoriteOrder else incoming.favoriteOrder,
            isBlocked = existing.isBlocked || incoming.isBlocked,
            totalCallsCount = maxOf(existing.totalCallsCount, incoming.totalCallsCount),
            avatarUrl = incoming.avatarUrl ?: existing.avatarUrl
        )
    }
}
