/*
 * Returns the profile, pinned contacts, tags and block lists to a blank state inside one
 * preferences edit; most keys are overwritten with empty strings, false or empty sets instead of
 * being removed, so readers get explicit empty values rather than missing keys.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys

/**
 * Reset the user's profile fields, pinned contacts, favorite category order,
 * custom tags and block lists.
 */
internal fun clearUserData(preferences: MutablePreferences) {
    preferences[Keys.USER_PROFILE_NAME] = ""
    preferences[Keys.USER_PROFILE_PHONE] = ""
    preferences[Keys.USER_PROFILE_EMAIL] = ""
    preferences[Keys.USER_EMAIL_LOCKED] = false
    preferences[Keys.USER_PROFILE_BIO] = ""
    // The avatar gets a fixed default character instead of an empty string.
    preferences[Keys.USER_PROFILE_AVATAR] = "👤"
    preferences[Keys.USER_PROFILE_BUSINESS] = ""
    preferences[Keys.USER_PROFILE_LINKS_JSON] = ""
    preferences[Keys.USER_PROFILE_HANDLE] = ""
    preferences[Keys.USER_PROFILE_PHOTO_URL] = ""
    preferences[Keys.USER_PROFILE_COVER_PHOTO_URL] = ""
    preferences[Keys.USER_PROFILE_GALLERY_JSON] = ""
    preferences[Keys.USER_PROFILE_IS_PUBLISHED] = false
    preferences[Keys.PINNED_CONTACTS_SET] = emptySet()
    // Unlike its neighbours, the category order key is removed outright rather than set to an
    // empty value.
    preferences.remove(Keys.FAVORITE_CATEGORY_ORDER_JSON)
    preferences[Keys.PERSONAL_CUSTOM_TAGS_SET] = emptySet()
    preferences[Keys.BUSINESS_CUSTOM_TAGS_SET] = emptySet()
    // Legacy pooled bucket — cleared as well.
    preferences[Keys.CUSTOM_TAGS_SET] = emptySet()
    preferences[Keys.BLOCKED_NAME_PATTERNS_SET] = emptySet()
    preferences[Keys.BLOCKED_PREFIXES_SET] = emptySet()
}
