/*
 * Saves an edited creator profile to local preferences, then makes two remote calls in sequence:
 * publishing the social profile and storing an Instagram auto-reply rule keyed by the hardware
 * device id. The rule call runs whatever the publish outcome was. Afterwards the shared Compose
 * state is updated: the loading flag is cleared, and a status message and its error flag are set.
 * Success is reported when either call succeeded.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.api.HostingerSyncService
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.UserPreferencesRepository
import com.example.util.LicenseSecurityManager
import com.example.util.ProfileLinkItem

private suspend fun saveCreatorProfile(
    profileSlug: String,
    userPrefs: UserPreferencesRepository,
    context: Context,
    effectivePhone: String?,
    canonicalProfileDisplay: String,
    profileHandle: MutableState<String>,
    displayName: MutableState<String>,
    socialBio: MutableState<String>,
    profileHeadline: MutableState<String>,
    userPhotoUrl: MutableState<String>,
    userCoverPhotoUrl: MutableState<String>,
    savedEmail: State<String>,
    avatarEmoji: MutableState<String>,
    links: MutableState<List<SocialLink>>,
    emailVisibility: State<SocialContactVisibility>,
    phoneVisibility: State<SocialContactVisibility>,
    igUsername: MutableState<String>,
    triggerKeywords: MutableState<String>,
    replyTemplate: MutableState<String>,
    requireFollow: MutableState<Boolean>,
    linkUrl: MutableState<String>,
    fallbackLinkUrl: String,
    isLoading: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    statusIsError: MutableState<Boolean>
) {
    // Save profile handle locally
    profileHandle.value = profileSlug
    // The handle goes into both the UI state and preferences before any network call, so it is
    // kept locally even if publishing fails.
    userPrefs.setUserProfileHandle(profileSlug)

    // Save core user profile info in local prefs
    userPrefs.setUserProfileName(displayName.value)
    // Name, bio and headline are stored even when blank, and the headline is kept in the business
    // field.
    userPrefs.setUserProfileBio(socialBio.value)
    userPrefs.setUserProfileBusiness(profileHeadline.value)
    // A blank photo or cover url skips the setter, so a previously stored url stays in
    // preferences.
    if (userPhotoUrl.value.isNotBlank()) userPrefs.setUserProfilePhotoUrl(userPhotoUrl.value)
    if (userCoverPhotoUrl.value.isNotBlank()) userPrefs.setUserProfileCoverPhotoUrl(userCoverPhotoUrl.value)

    // 1. Publish the social profile
    val publishResult = HostingerSyncService.publishSocialProfile(
        context = context,
        slug = profileSlug,
        displayName = displayName.value.ifBlank { "WhoCaller Creator" },
        headline = profileHeadline.value,
        bio = socialBio.value,
        phoneNumber = effectivePhone,
        emailAddress = savedEmail.value,
        null,
        avatarEmoji = avatarEmoji.value,
        links = links.value.map { ProfileLinkItem(it.title, it.url, it.icon) },
        photoUrl = userPhotoUrl.value,
        coverPhotoUrl = userCoverPhotoUrl.value,
        emailVisibility = emailVisibility.value == SocialContactVisibility.PUBLIC,
        phoneVisibility = phoneVisibility.value == SocialContactVisibility.PUBLIC
    )

    // 2. Save the Instagram auto-reply rule for this device
    val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
    // A blank link url is replaced by fallbackLinkUrl before the rule is sent.
    val ruleResult = HostingerSyncService.saveInstagramRule(
        deviceId = deviceId,
        igUsername = igUsername.value,
        triggerKeywords = triggerKeywords.value,
        replyTemplate = replyTemplate.value,
        shouldFollowOnly = requireFollow.value,
        linkUrl = linkUrl.value.ifBlank { fallbackLinkUrl }
    )

    isLoading.value = false
    // One success is enough. For example, if publishing fails but the rule saves, the success
    // message is shown and the publish error is not reported.
    if (publishResult.isSuccess || ruleResult.isSuccess) {
        statusMessage.value = if (canonicalProfileDisplay.isNotBlank()) {
            "Your page is live at $canonicalProfileDisplay"
        } else {
            "Saved! Add your mobile number to get your own page link."
        }
        statusIsError.value = false
    } else {
        // The publish error takes precedence, and the rule error is used only when publishing has
        // no exception message.
        val err = publishResult.exceptionOrNull()?.localizedMessage
            ?: ruleResult.exceptionOrNull()?.localizedMessage
        statusMessage.value = "Save failed: $err"
        statusIsError.value = true
    }
}
