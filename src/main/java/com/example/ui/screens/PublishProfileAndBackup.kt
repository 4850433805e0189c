/*
 * Saves the edited public profile, updates or creates the session, publishes the profile and then
 * starts the backup follow-up. Trimmed text from the three Compose states goes to the preferences,
 * the session and the publish call in that order. Fallbacks for a blank name or business apply
 * only to the session and the published copy. The backup runs in its own coroutine, so the
 * publishing flag and step change without waiting for it.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.api.HostingerSyncService
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.ContactsBackupConsentAction
import com.example.util.ProfileLinkItem
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Saves the public profile (name, business, bio, handle) to the preferences and [SessionAuthManager],
 * publishes it via [HostingerSyncService.publishSocialProfile], then launches the backup follow-up on IO.
 */
internal suspend fun publishProfileAndBackup(
    userPrefs: UserPreferencesRepository,
    cleanHandle: String,
    initialHandle: String,
    initialPhone: String,
    initialEmail: String,
    initialPhotoUrl: String,
    initialAvatar: String,
    context: Context,
    initialLinks: List<ProfileLinkItem>,
    initialCoverPhotoUrl: String,
    coroutineScope: CoroutineScope,
    nameState: MutableState<String>,
    businessState: MutableState<String>,
    bioState: MutableState<String>,
    emailVisibility: State<SocialContactVisibility>,
    phoneVisibility: State<SocialContactVisibility>,
    pendingBackupConsentAction: MutableState<ContactsBackupConsentAction?>,
    showContactsBackupConsentDialog: MutableState<Boolean>,
    isPublishing: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // Trimmed once so that the preferences, the session and the published profile all get the same
    // values; the preferences store them even when blank.
    val cleanName = nameState.value.trim()
    val cleanBusiness = businessState.value.trim()
    val cleanBio = bioState.value.trim()
    userPrefs.setUserProfileName(cleanName)
    userPrefs.setUserProfileBusiness(cleanBusiness)
    userPrefs.setUserProfileBio(cleanBio)
    userPrefs.setUserProfileHandle(cleanHandle)
    // The slug change time is stamped only when the handle differs from the starting one, so
    // publishing again under the same handle leaves it unchanged.
    if (cleanHandle != initialHandle) {
        userPrefs.setUserProfileSlugLastChangedAt(System.currentTimeMillis())
    }
    val existingSession = SessionAuthManager.currentUser.value
    val updatedSession = if (existingSession != null) {
        // An existing session keeps its own name and business when the new ones are blank, and is
        // marked verified either way.
        existingSession.copy(
            displayName = cleanName.ifBlank { existingSession.displayName },
            businessName = cleanBusiness.ifBlank { existingSession.businessName },
            isVerified = true
        )
    } else {
        // With no session, the id keeps only the phone's digits, so "+44 20 7946" gives the suffix
        // "44207946"; a phone with no digits uses the current millis instead.
        SessionAuthManager.UserProfile(
            uid = "whocaller_${initialPhone.filter { it.isDigit() }.ifBlank { System.currentTimeMillis().toString() }}",
            phoneNumber = initialPhone,
            displayName = cleanName.ifBlank { "Device Owner" },
            email = initialEmail,
            photoUrl = initialPhotoUrl,
            avatarUrl = initialAvatar,
            businessName = cleanBusiness,
            isVerified = true,
            loginProvider = "PHONE_PROFILE"
        )
    }
    // The session is saved before publishing, so it stays stored even if the publish call throws.
    SessionAuthManager.saveSession(context, updatedSession)
    // Each visible flag is true only for PUBLIC; any other visibility sends false.
    HostingerSyncService.publishSocialProfile(
        context = context,
        handle = cleanHandle,
        displayName = cleanName.ifBlank { "Device Owner" },
        headline = cleanBusiness.ifBlank { "Verified Identity" },
        bio = cleanBio,
        phone = initialPhone,
        email = initialEmail,
        isSimVerified = null,
        avatarEmoji = initialAvatar,
        links = initialLinks,
        photoUrl = initialPhotoUrl,
        coverPhotoUrl = initialCoverPhotoUrl,
        isEmailPublic = emailVisibility.value == SocialContactVisibility.PUBLIC,
        isPhonePublic = phoneVisibility.value == SocialContactVisibility.PUBLIC,
    )
    // The backup is launched on IO and not awaited, so the two assignments below run at once.
    coroutineScope.launch(Dispatchers.IO) {
        rememberPublishedProfile(
            userPrefs = userPrefs,
            cleanHandle = cleanHandle,
            context = context,
            coroutineScope = coroutineScope,
            pendingBackupConsentAction = pendingBackupConsentAction,
            showContactsBackupConsentDialog = showContactsBackupConsentDialog,
        )
    }
    isPublishing.value = false
    step.value = 4
}
