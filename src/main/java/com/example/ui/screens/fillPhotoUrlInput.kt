/*
 * Copies the cloud profile's photo URL into the photo URL input state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

suspend fun fillPhotoUrlInput(cloud: HostingerSyncService.SocialProfileData, photoUrlInput: MutableState<String>) { photoUrlInput.value = cloud.photoUrl }
