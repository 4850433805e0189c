/*
 * Sends the profile screen's form values to HostingerSyncService.publishSocialProfile in one
 * suspend call. The handle, phone and both public flags are fixed when the object is built. The
 * text fields, links and photo are read from their MutableState holders at the moment invoke runs.
 * It answers the backend's reply: the profile's address, or the refusal. Any Exception raised
 * while publishing is logged as a warning and answered as a failure.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService
import com.example.util.ProfileLinkItem
import com.example.util.SafeLog

internal class ProfileScreenPublishProfile(
    private val context: Context,
    private val cleanHandle: String?,
    private val effectivePhone: String?,
    private val isEmailPublic: Boolean,
    private val isPhonePublic: Boolean,
    private val nameInput: MutableState<String>,
    private val businessInput: MutableState<String>,
    private val bioInput: MutableState<String>,
    private val emailInput: MutableState<String>,
    private val avatarInput: MutableState<String>,
    private val linksInput: MutableState<List<ProfileLinkItem>>,
    private val photoUrlInput: MutableState<String>
) {
    suspend operator fun invoke(): Result<String> {
        return try {
            // Fall back to a generic name when none was entered
            val name = nameInput.value.takeIf { it.isNotBlank() } ?: "Device Owner"
            // currencyId is always null here. The email goes out as typed, with isEmailPublic
            // passed separately as showEmail.
            HostingerSyncService.publishSocialProfile(
                context = context,
                handle = cleanHandle.orEmpty(),
                displayName = name,
                headline = businessInput.value,
                bio = bioInput.value,
                phone = effectivePhone.orEmpty(),
                email = emailInput.value,
                isSimVerified = null,
                avatarEmoji = avatarInput.value,
                links = linksInput.value,
                photoUrl = photoUrlInput.value,
                isEmailPublic = isEmailPublic,
                isPhonePublic = isPhonePublic
            )
        } catch (e: Exception) {
            SafeLog.w("ProfileScreen", "Something in this part did not work", e)
            Result.failure(e)
        }
    }
}
