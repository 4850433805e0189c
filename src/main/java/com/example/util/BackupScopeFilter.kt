/*
 * Classifies each backup key by its name into a consent half and checks that half against a
 * ContactsBackupConsentScope, using only its includesContacts and includesProfile flags. halfOf
 * gives the class, isKeyAllowed maps the class to the flags it needs, and allowedKeys applies that
 * test to a whole collection. Because allowedKeys collects into a LinkedHashSet, duplicate keys
 * collapse to their first occurrence.
 */
package com.example.util

import com.example.data.repository.ContactsBackupConsentScope

/**
 * Enforces the two halves of backup consent against backup keys.
 *
 * Keys are classified by *whose data they are*:
 *
 * - **Address book** -- people the user has chosen to keep: numbers, names,
 *   comments, favourites, relationships, tags, call logs.
 * - **Profile** -- the account and its settings: the owner's details, the theme,
 *   protection switches and the lists of things the user has blocked.
 * - **Neutral** -- metadata about the backup itself, always allowed.
 *
 * Any key not listed here needs both halves of consent.
 */
object BackupScopeFilter {

    /** Which consent a key is governed by. */
    enum class Half { ADDRESS_BOOK, PROFILE, NEUTRAL, BOTH_ONLY }

    /** Keys that belong to the user's address book. */
    val ADDRESS_BOOK_KEYS: Set<String> = setOf(
        "phoneComments",
        "taggedCallers",
        "favorites",
        "contacts",
        "businessContacts",
        "businessEnquiries",
        "networkingContacts",
        "contactTags",
        "tagColorMap",
        "favoriteCategories",
        // Recent calls carry numbers, names and direction -- address-book class.
        "callLogs",
        "staffCallLogs",
        "staffDevices",
        "parentalLink",
        "familyMembers"
    )

    /** The user's profile and settings that are not themselves address-book data. */
    val PROFILE_KEYS: Set<String> = setOf(
        "profileName",
        "profilePhone",
        "profileEmail",
        "profileBio",
        "profileAvatar",
        "profileBusiness",
        "handle",
        "profilePhotoUrl",
        "coverPhotoUrl",
        "themeMode",
        "autoBlockEnabled",
        "spamProtectionLevel",
        "blockInternationalCalls",
        "customTags",
        "blockedNumbers",
        "blockedNamePatterns",
        "blockedPrefixes",
        "customFavoriteCategories",
        "userPreferences"
    )

    /**
     * Keys that ride along on both halves and govern neither.
     *
     * `backupTimestamp` describes the transfer, not the user. `version` describes
     * the format.
     */
    val NEUTRAL_KEYS: Set<String> = setOf(
        "backupTimestamp",
        "version"
    )

    /** Classifies one key. Unlisted keys fall through to [Half.BOTH_ONLY]. */
    fun halfOf(key: String): Half = when {
        // Neutral is checked first, so a key placed in the neutral set and another set would
        // always be allowed. No key currently sits in two sets, so the order of the other two
        // checks does not change any result.
        key in NEUTRAL_KEYS -> Half.NEUTRAL
        key in ADDRESS_BOOK_KEYS -> Half.ADDRESS_BOOK
        key in PROFILE_KEYS -> Half.PROFILE
        else -> Half.BOTH_ONLY
    }

    /**
     * Example: a scope with contacts only allows "favorites" and "version" but rejects
     * "themeMode", and it also rejects an unlisted key such as "widgets", which needs both flags.
     */
    fun isKeyAllowed(key: String, scope: ContactsBackupConsentScope): Boolean = when (halfOf(key)) {
        Half.NEUTRAL -> true
        Half.ADDRESS_BOOK -> scope.includesContacts
        Half.PROFILE -> scope.includesProfile
        // A newly introduced key stays out of every partial-consent backup until it is added to
        // one of the sets above.
        Half.BOTH_ONLY -> scope.includesContacts && scope.includesProfile
    }

    /**
     * Filters a collection of keys down to the allowed ones, preserving order.
     */
    fun allowedKeys(keys: Collection<String>, scope: ContactsBackupConsentScope): Set<String> =
        keys.filterTo(LinkedHashSet()) { isKeyAllowed(it, scope) }
}
