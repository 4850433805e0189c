/*
 * Bundles the profile screen's inputs with a chosen contact-visibility setting so a coroutine can
 * apply it through one suspend call. The MutableState holders themselves are captured and passed
 * on, not snapshots, so the values they hold when invoke runs are the ones used.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ProfileLinkItem

internal class ProfileScreenApplyVisibility(
    private val chosen: SocialContactVisibility,
    private val visibilityRepo: SocialProfileVisibilityRepository,
    private val isActuallyPublished: Boolean,
    private val context: Context,
    private val effectivePhone: String?,
    private val effectiveEmail: String?,
    private val handleInput: MutableState<String>,
    private val defaultDerivedHandle: String?,
    private val nameInput: MutableState<String>,
    private val effectiveName: String?,
    private val businessInput: MutableState<String>,
    private val bioInput: MutableState<String>,
    private val avatarInput: MutableState<String>,
    private val linksInput: MutableState<List<ProfileLinkItem>>,
    private val userPrefs: UserPreferencesRepository,
    private val photoUrlInput: MutableState<String>,
    private val coverPhotoUrlInput: MutableState<String>
) {
    suspend operator fun invoke() {
        // Forwards every captured value unchanged, with chosen and a fixed false as the last two
        // arguments. Because it suspends, the call must come from a coroutine.
        applyContactVisibility(visibilityRepo, isActuallyPublished, context,
            effectivePhone, effectiveEmail,
            handleInput, defaultDerivedHandle, nameInput, effectiveName, businessInput,
            bioInput, avatarInput, linksInput, userPrefs, photoUrlInput, coverPhotoUrlInput,
            chosen, false)
    }
}
