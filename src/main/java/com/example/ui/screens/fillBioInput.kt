/*
 * Copies the cloud profile's bio text into the bio input state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

suspend fun fillBioInput(cloud: HostingerSyncService.SocialProfileData, bioInput: MutableState<String>) { bioInput.value = cloud.bio }
