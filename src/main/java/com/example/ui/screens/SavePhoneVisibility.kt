/*
 * Passes the chosen phone visibility unchanged to the repository and suspends until that call
 * returns, with no validation here.
 */
package com.example.ui.screens

import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository

/**
 * Writes the chosen [SocialContactVisibility] for the phone number to [SocialProfileVisibilityRepository].
 */
internal suspend fun savePhoneVisibility(
    visibilityRepo: SocialProfileVisibilityRepository,
    chosen: SocialContactVisibility,
) {
    visibilityRepo.setPhoneVisibility(chosen)
}
