/*
 * Reduces phone numbers to canonical keys so favorite checks and stored category orders compare
 * numbers by key rather than raw text. Setting a favorite strips the number to digits and '+' and
 * passes the raw, cleaned and normalized forms to the DAO. Reordering helpers move one entry at a
 * time within index bounds.
 */
package com.example.util

import com.example.data.dao.CallerDao
import com.example.data.model.ContactKeyRules

object FavoriteState {
    fun key(phone: String): String = ContactKeyRules.canonicalKey(phone.trim())

    fun keysOf(favoritePhones: Collection<String>): Set<String> =
        if (favoritePhones.isEmpty()) emptySet()
        else favoritePhones.mapNotNull { key(it).takeIf(String::isNotEmpty) }.toHashSet()

    fun isFavorite(phone: String, favoriteKeys: Set<String>): Boolean {
        if (favoriteKeys.isEmpty()) return false
        val normalized = key(phone)
        return normalized.isNotEmpty() && normalized in favoriteKeys
    }

    /** Stores the favorite flag for a number; returns false when the number has no digits or '+'. */
    suspend fun setFavoriteForPerson(
        dao: CallerDao,
        phone: String,
        isFavorite: Boolean,
        displayName: String = ""
    ): Boolean {
        val cleanedNumber = phone.replace(Regex("[^\\d+]"), "")
        // For example, "(555) 12-3" is cleaned to "555123" before it reaches the DAO.
        if (cleanedNumber.isBlank()) return false
        return dao.setFavoriteForPerson(
            phone,
            cleanedNumber,
            PhoneNumberNormalizer.normalize(cleanedNumber),
            isFavorite,
            displayName.trim()
        )
    }

    fun <T> applyCategoryOrder(items: List<T>, storedOrder: List<String>, keyOf: (T) -> String): List<T> {
        if (items.isEmpty() || storedOrder.isEmpty()) return items
        val ranks = HashMap<String, Int>(storedOrder.size)
        storedOrder.forEachIndexed { index, number ->
            val key = key(number)
            // Only the first occurrence of a key sets its rank, so a duplicate keeps its earliest
            // position.
            if (key.isNotBlank() && key !in ranks) ranks[key] = index
        }
        if (ranks.isEmpty()) return items
        // Items without a rank get Int.MAX_VALUE and sort last, keeping their relative order
        // because sortedWith is stable.
        return items.sortedWith(compareBy { ranks[key(keyOf(it))] ?: Int.MAX_VALUE })
    }

    fun movedOrder(current: List<String>, index: Int, step: Int): List<String> {
        if (current.isEmpty() || index !in current.indices) return current
        val target = index + step
        if (target !in current.indices) return current
        // Example: [a,b,c], index 0, step 1: removeAt gives a and leaves [b,c], then add at 1
        // gives [b,a,c].
        return current.toMutableList().apply { add(target, removeAt(index)) }
    }

    fun canMoveDown(index: Int, size: Int): Boolean = size > 1 && index in 0 until size - 1
    fun canMoveUp(index: Int, size: Int): Boolean = size > 1 && index in 1 until size

    // Tapping the star flips the currently held state.
    fun stateAfterTap(appHoldsFavorite: Boolean): Boolean = !appHoldsFavorite
}
