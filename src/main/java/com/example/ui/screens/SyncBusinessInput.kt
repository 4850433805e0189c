/*
 * Fills the business input state from the cloud profile's headline field, overwriting any local
 * edit.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.api.HostingerSyncService

suspend fun syncBusinessInput(
    cloud: HostingerSyncService.SocialProfileData,
    businessInputState: MutableState<String>
) {
    businessInputState.value = cloud.headline
}
