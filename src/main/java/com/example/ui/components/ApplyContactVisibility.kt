/*
 * Copies a fetched social profile's email and phone publicity flags into the local visibility
 * repository, each mapped to PUBLIC or PRIVATE.
 */
package com.example.ui.components

import com.example.data.api.HostingerSyncService
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository

suspend fun applyContactVisibility(
    visibilityRepository: SocialProfileVisibilityRepository,
    profile: HostingerSyncService.SocialProfileData,
) {
    // Email is written before phone, and each flag maps on its own, so a false flag always becomes
    // PRIVATE.
    visibilityRepository.setEmailVisibility(
        if (profile.isEmailPublic) SocialContactVisibility.PUBLIC else SocialContactVisibility.PRIVATE,
    )
    visibilityRepository.setPhoneVisibility(
        if (profile.isPhonePublic) SocialContactVisibility.PUBLIC else SocialContactVisibility.PRIVATE,
    )
}
