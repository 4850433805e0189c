/*
 * Copies the cloud profile's display name into the name input state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

suspend fun fillNameInput(cloud: HostingerSyncService.SocialProfileData, nameInput: MutableState<String>) { nameInput.value = cloud.displayName }
