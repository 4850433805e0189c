/*
 * Picks the active Family Circle slot. It drops slots lacking a recognised role or a group code,
 * ranks the rest by updatedAt, and returns the winner with its role in canonical form and its
 * group code trimmed.
 */
package com.example.util

import java.util.Locale

/**
 * Reads a set of [FamilyCircleTier] slots and answers "am I in a circle, and
 * as what?".
 *
 * The newest complete slot wins, by [FamilyCircleTier.updatedAt]; on equal
 * stamps the earlier slot in the list wins.
 */
object FamilyCircleSession {

    const val ROLE_PARENT = "PARENT"
    const val ROLE_CHILD = "CHILD"
    /**
     * Returned for null, blank or unrecognised roles, and it alone makes a slot incomplete on the
     * role side.
     */
    const val ROLE_NONE = "NONE"

    /** Only the two real roles exist; anything else maps to [ROLE_NONE]. */
    fun roleOf(rawRole: String?): String = when (rawRole?.trim()?.uppercase(Locale.ROOT)) {
        // Example: " parent " is trimmed and uppercased to PARENT before matching.
        ROLE_PARENT -> ROLE_PARENT
        ROLE_CHILD -> ROLE_CHILD
        else -> ROLE_NONE
    }

    /** A slot only counts as having a circle when it has both a role and a group. */
    fun isComplete(tier: FamilyCircleTier): Boolean =
        roleOf(tier.role) != ROLE_NONE && tier.groupCode.isNotBlank()

    /**
     * The winning slot with its role normalised and its group code trimmed, or
     * `null` when no slot is complete.
     */
    fun resolve(tiers: List<FamilyCircleTier>): FamilyCircleTier? =
        tiers.filter { isComplete(it) }
            .maxByOrNull { it.updatedAt }
            ?.let { it.copy(role = roleOf(it.role), groupCode = it.groupCode.trim()) }
}
