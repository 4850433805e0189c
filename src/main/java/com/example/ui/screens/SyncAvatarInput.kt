/*
 * Overwrites the avatar input state with the cloud profile's avatar emoji, discarding any local
 * edit.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService

suspend fun syncAvatarInput(
    cloud: HostingerSyncService.SocialProfileData,
    avatarInputState: MutableState<String>
) {
    avatarInputState.value = cloud.avatarEmoji
}
