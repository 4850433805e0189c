/*
 * Passes the email visibility choice unchanged to the repository and suspends until that write
 * returns.
 */
package com.example.ui.screens

import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository

/**
 * Persists the chosen [SocialContactVisibility] for email to [SocialProfileVisibilityRepository].
 */
internal suspend fun saveEmailVisibility(
    visibilityRepo: SocialProfileVisibilityRepository,
    chosen: SocialContactVisibility,
) {
    visibilityRepo.setEmailVisibility(chosen)
}
