/*
 * Copies the cloud profile's email into the email input state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

suspend fun fillEmailInput(cloud: HostingerSyncService.SocialProfileData, emailInput: MutableState<String>) { emailInput.value = cloud.email }
