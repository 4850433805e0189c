/*
 * Groups plain value types inside one object; the public ones are data classes with field equality
 * and copy, while the private ones are visible only within this object.
 */
package com.example.data.api

import com.example.data.model.CallerEntity
import com.example.util.ProfileLinkItem

// Nested data holders and answer types for phonebook backups, resolved callers,
// shared-name lookups and social profile publishing.
object HostingerSyncService {

    /**
     * Only coverPhotoUrl and the three Boolean flags have defaults (empty string and false), so
     * callers may omit those and must pass every other field.
     */
    data class SocialProfileData(
        val handle: String,
        val displayName: String,
        val headline: String,
        val bio: String,
        val phone: String,
        val email: String,
        val photoUrl: String,
        val coverPhotoUrl: String = "",
        val avatarEmoji: String,
        val isVerified: Boolean,
        val links: List<ProfileLinkItem>,
        val isEmailPublic: Boolean = false,
        val isPhonePublic: Boolean = false,
        val knowsVisibilityFlags: Boolean = false
    )

    /**
     * Only profileUrl is required; the Boolean? fields default to null, which keeps an unreported
     * value distinct from false.
     */
    data class SocialProfilePublishResult(
        val profileUrl: String,
        val contactVisibilityStored: Boolean? = null,
        val isEmailPublic: Boolean? = null,
        val isPhonePublic: Boolean? = null
    )

    data class PhonebookBackupEntry(
        val contactKey: String,
        val phone: String,
        val name: String,
        val contentHash: String,
        val updatedAt: Long
    )

    /**
     * As a plain class rather than a data class, instances compare by reference, not by their
     * fields.
     */
    private class ResolvedCaller(
        val caller: CallerEntity,
        val storedAtMillis: Long,
        val accountKey: String
    )

    /**
     * Being sealed, a when over Known, NotFound and Unreachable is exhaustive without an else
     * branch.
     */
    private sealed interface SharedNameAnswer {
        data class Known(val name: String) : SharedNameAnswer
        object NotFound : SharedNameAnswer
        object Unreachable : SharedNameAnswer
    }

}
