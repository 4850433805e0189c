/*
 * Forwards a single contact visibility choice into applyContactVisibility, along with the
 * profile's current edit state: the text and image inputs, the links, the derived handle and the
 * user's phone and email. The function adds no logic of its own, so a caller only needs to supply
 * the chosen value.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfileLinkItem

/**
 * Applies the chosen contact visibility to the profile.
 */
private suspend fun applyChosenContactVisibility(
    chosen: SocialContactVisibility,
    visibilityRepo: SocialProfileVisibilityRepository,
    isActuallyPublished: Boolean,
    context: Context,
    effectivePhone: String,
    effectiveEmail: String,
    handleInput: androidx.compose.runtime.MutableState<String>,
    defaultDerivedHandle: String,
    nameInput: androidx.compose.runtime.MutableState<String>,
    effectiveName: String,
    businessInput: androidx.compose.runtime.MutableState<String>,
    bioInput: androidx.compose.runtime.MutableState<String>,
    avatarInput: androidx.compose.runtime.MutableState<String>,
    linksInput: androidx.compose.runtime.MutableState<List<ProfileLinkItem>>,
    userPrefs: UserPreferencesRepository,
    photoUrlInput: androidx.compose.runtime.MutableState<String>,
    coverPhotoUrlInput: androidx.compose.runtime.MutableState<String>,
) {
    // Each parameter is passed through by name. The chosen value becomes selectedVisibility, and
    // persistEmailPublic is always true on this path, whatever visibility was chosen.
    applyContactVisibility(
        visibilityRepo = visibilityRepo,
        isActuallyPublished = isActuallyPublished,
        context = context,
        effectivePhone = effectivePhone,
        effectiveEmail = effectiveEmail,
        handleInput = handleInput,
        defaultDerivedHandle = defaultDerivedHandle,
        nameInput = nameInput,
        effectiveName = effectiveName,
        businessInput = businessInput,
        bioInput = bioInput,
        avatarInput = avatarInput,
        linksInput = linksInput,
        userPrefs = userPrefs,
        photoUrlInput = photoUrlInput,
        coverPhotoUrlInput = coverPhotoUrlInput,
        selectedVisibility = chosen,
        persistEmailPublic = true,
    )
}
