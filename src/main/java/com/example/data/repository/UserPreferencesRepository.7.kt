/*
 * Keeps the user's profile fields and a marketplace provider flag in two stores at once. Each
 * setter writes the same key name first to shared preferences and then, by suspending, to the data
 * store. Flows read only the data store and fill in a default when a key is absent, while the Sync
 * getters read only shared preferences for callers that cannot suspend.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Profile and marketplace preference accessors: each getter returns a flow or a stored
// value, and each setter writes to shared preferences and then to the data store.
class UserPreferencesRepository(private val context: Context) {

    /**
     * Each key's name matches the literal string its setter passes to shared preferences, so
     * renaming one without the other splits the two stores.
     */
    companion object {
        private val USER_PROFILE_AVATAR = stringPreferencesKey("user_profile_avatar")
        private val USER_PROFILE_BIO = stringPreferencesKey("user_profile_bio")
        private val USER_PROFILE_BUSINESS = stringPreferencesKey("user_profile_business")
        private val USER_PROFILE_LINKS_JSON = stringPreferencesKey("user_profile_links_json")
        private val USER_PROFILE_HANDLE = stringPreferencesKey("user_profile_handle")
        private val USER_PROFILE_PHOTO_URL = stringPreferencesKey("user_profile_photo_url")
        private val USER_PROFILE_COVER_PHOTO_URL = stringPreferencesKey("user_profile_cover_photo_url")
        private val USER_PROFILE_GALLERY_JSON = stringPreferencesKey("user_profile_gallery_json")
        private val USER_PROFILE_IS_PUBLISHED = booleanPreferencesKey("user_profile_is_published")
        private val MARKETPLACE_PROVIDER_ENABLED = booleanPreferencesKey("marketplace_provider_enabled")
    }

    /**
     * Bio is stored as given, with no trimming and no null case.
     */
    suspend fun setUserProfileBio(bio: String) {
        getSharedPrefs().edit().putString("user_profile_bio", bio).apply()
        context.dataStore.edit { it[USER_PROFILE_BIO] = bio }
    }

    /**
     * Emits null until an avatar is set, and again after one is cleared.
     */
    val userProfileAvatar: Flow<String?> = context.dataStore.data.map { it[USER_PROFILE_AVATAR] }

    /**
     * A null avatar removes the key from both stores, because a null passed to putString removes
     * that shared preferences entry and the data store cannot hold null.
     */
    suspend fun setUserProfileAvatar(avatar: String?) {
        getSharedPrefs().edit().putString("user_profile_avatar", avatar).apply()
        context.dataStore.edit {
            if (avatar == null) it.remove(USER_PROFILE_AVATAR)
            else it[USER_PROFILE_AVATAR] = avatar
        }
    }

    val userProfileBusiness: Flow<String?> = context.dataStore.data.map { it[USER_PROFILE_BUSINESS] }

    suspend fun setUserProfileBusiness(business: String?) {
        getSharedPrefs().edit().putString("user_profile_business", business).apply()
        context.dataStore.edit {
            if (business == null) it.remove(USER_PROFILE_BUSINESS)
            else it[USER_PROFILE_BUSINESS] = business
        }
    }

    /**
     * These read shared preferences only and return "" when the key is missing; the elvis covers a
     * null that getString may return.
     */
    fun getUserProfileNameSync(): String = getSharedPrefs().getString("user_profile_name", "") ?: ""
    fun getUserProfilePhoneSync(): String = getSharedPrefs().getString("user_profile_phone", "") ?: ""
    fun getUserProfileBusinessSync(): String = getSharedPrefs().getString("user_profile_business", "") ?: ""

    /**
     * The stored JSON is parsed again on every data store emission; an absent key passes null to
     * fromJson.
     */
    val userProfileLinks: Flow<List<com.example.util.ProfileLinkItem>> = context.dataStore.data.map {
        com.example.util.ProfileLinksHelper.fromJson(it[USER_PROFILE_LINKS_JSON])
    }

    /**
     * Links are serialized once, so both stores receive the identical JSON string.
     */
    suspend fun setUserProfileLinks(links: List<com.example.util.ProfileLinkItem>) {
        val json = com.example.util.ProfileLinksHelper.toJson(links)
        getSharedPrefs().edit().putString("user_profile_links_json", json).apply()
        context.dataStore.edit { it[USER_PROFILE_LINKS_JSON] = json }
    }

    val userProfileHandle: Flow<String> = context.dataStore.data.map { it[USER_PROFILE_HANDLE] ?: "" }

    suspend fun setUserProfileHandle(handle: String) {
        // Trims, lowercases, then drops every character outside a-z, 0-9, dot, underscore and
        // hyphen, so "  Jo.Doe!@X " is stored as "jo.doex". Input made only of other characters is
        // stored as "".
        val sanitized = handle.trim().lowercase().replace(Regex("[^a-z0-9._-]"), "")
        getSharedPrefs().edit().putString("user_profile_handle", sanitized).apply()
        context.dataStore.edit { it[USER_PROFILE_HANDLE] = sanitized }
    }

    val userProfilePhotoUrl: Flow<String> = context.dataStore.data.map { it[USER_PROFILE_PHOTO_URL] ?: "" }

    suspend fun setUserProfilePhotoUrl(photoUrl: String) {
        // The trimmed value is stored even when empty, so a blank URL leaves the key present
        // rather than removing it.
        val value = photoUrl.trim()
        getSharedPrefs().edit().putString("user_profile_photo_url", value).apply()
        context.dataStore.edit { it[USER_PROFILE_PHOTO_URL] = value }
    }

    val userProfileCoverPhotoUrl: Flow<String> = context.dataStore.data.map { it[USER_PROFILE_COVER_PHOTO_URL] ?: "" }

    suspend fun setUserProfileCoverPhotoUrl(coverPhotoUrl: String) {
        val value = coverPhotoUrl.trim()
        getSharedPrefs().edit().putString("user_profile_cover_photo_url", value).apply()
        context.dataStore.edit { it[USER_PROFILE_COVER_PHOTO_URL] = value }
    }

    val userProfileGalleryJson: Flow<String> = context.dataStore.data.map { it[USER_PROFILE_GALLERY_JSON] ?: "" }

    suspend fun setUserProfileGalleryJson(galleryJson: String) {
        // The gallery JSON is only trimmed here; it is neither parsed nor validated.
        val value = galleryJson.trim()
        getSharedPrefs().edit().putString("user_profile_gallery_json", value).apply()
        context.dataStore.edit { it[USER_PROFILE_GALLERY_JSON] = value }
    }

    val userProfileIsPublished: Flow<Boolean> = context.dataStore.data.map { it[USER_PROFILE_IS_PUBLISHED] ?: false }

    suspend fun setUserProfilePublished(isPublished: Boolean) {
        getSharedPrefs().edit().putBoolean("user_profile_is_published", isPublished).apply()
        context.dataStore.edit { it[USER_PROFILE_IS_PUBLISHED] = isPublished }
    }

    /**
     * Unlike userProfileIsPublished, this reads shared preferences, and it also defaults to false
     * when the key is unset.
     */
    fun isUserProfilePublishedSync(): Boolean = getSharedPrefs().getBoolean("user_profile_is_published", false)
    
    val marketplaceProviderEnabled: Flow<Boolean> = context.dataStore.data.map { it[MARKETPLACE_PROVIDER_ENABLED] ?: false }

    /**
     * The order matches the other setters: shared preferences first, then the data store.
     */
    suspend fun setMarketplaceProviderEnabled(enabled: Boolean) {
        getSharedPrefs().edit().putBoolean("marketplace_provider_enabled", enabled).apply()
        context.dataStore.edit { it[MARKETPLACE_PROVIDER_ENABLED] = enabled }
    }
}
