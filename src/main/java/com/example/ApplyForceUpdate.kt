/*
 * Sets or clears the forced update shown, depending on demo status and the update flag.
 */
package com.example

internal fun applyForceUpdate(
    isDemo: Boolean,
    updateInfo: com.example.util.AppUpdateInfo,
    forceUpdateInfoState: androidx.compose.runtime.MutableState<com.example.util.AppUpdateInfo?>
) {
    // Demo accounts never get a forced update, and any non-forced update clears the state to null.
    if (!isDemo && updateInfo.isForceUpdate) {
        forceUpdateInfoState.value = updateInfo
    } else {
        forceUpdateInfoState.value = null
    }
}
