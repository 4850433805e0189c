/*
 * Copies the cloud profile's cover photo URL into the Compose input state, replacing whatever the
 * input held.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService

suspend fun syncCoverPhotoUrlInput(
    cloud: HostingerSyncService.SocialProfileData,
    coverPhotoUrlInputState: MutableState<String>
) {
    coverPhotoUrlInputState.value = cloud.coverPhotoUrl
}
