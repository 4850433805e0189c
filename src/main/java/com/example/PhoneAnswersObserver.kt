/*
 * Copies a one-time reading of the phone's dialer and permission answers into Compose states. The
 * reading is finished before any state is written.
 */
package com.example

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun observePhoneAnswers(
    context: android.content.Context,
    wanted: List<String>,
    isDefaultDialerState: MutableState<Boolean>,
    essentialPermissionsGrantedState: MutableState<Boolean>,
    permissionsGrantedState: MutableState<Boolean>,
    hasOverlayPermissionState: MutableState<Boolean>,
    isBatteryOptimizedState: MutableState<Boolean>,
    hasUsageAccessPermissionState: MutableState<Boolean>,
    hasNotificationAccessState: MutableState<Boolean>,
    areNotificationsEnabledState: MutableState<Boolean>
) {
    // The reading runs on the caller's dispatcher, so a background caller keeps the reading off
    // the main thread.
    val answers = readTheAnswersOfThePhone(context, wanted)
    // All eight writes are done together on the main thread, after the reading has returned.
    withContext(Dispatchers.Main) {
        isDefaultDialerState.value = answers.isDefaultDialer
        essentialPermissionsGrantedState.value = answers.essentialPermissionsGranted
        // Both permissionsGrantedState and essentialPermissionsGrantedState receive the
        // essentialPermissionsGranted answer.
        permissionsGrantedState.value = answers.essentialPermissionsGranted
        hasOverlayPermissionState.value = answers.hasOverlayPermission
        isBatteryOptimizedState.value = answers.isBatteryOptimized
        hasUsageAccessPermissionState.value = answers.hasUsageAccessPermission
        hasNotificationAccessState.value = answers.hasNotificationAccess
        areNotificationsEnabledState.value = answers.areNotificationsEnabled
    }
}
