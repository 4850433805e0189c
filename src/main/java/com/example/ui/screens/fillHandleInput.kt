/*
 * Copies the cloud profile's handle into the handle input state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

suspend fun fillHandleInput(cloud: HostingerSyncService.SocialProfileData, handleInput: MutableState<String>) { handleInput.value = cloud.handle }
