/*
 * Looks up update info and the demo-account flag, then applies both to forceUpdateInfo on the main
 * dispatcher so the Compose state is written on the main thread.
 */
package com.example

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.util.AppUpdateInfo
import com.example.util.AppUpdateManager
import com.example.util.ComputeBillingManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun checkForAppUpdate(context: Context, forceUpdateInfo: MutableState<AppUpdateInfo>) {
    try {
        val info = AppUpdateManager.checkForUpdates(context)
        val isDemo = ComputeBillingManager.isDemoAccount(context)
        // If either lookup throws, this step is skipped and forceUpdateInfo keeps its old value.
        withContext(Dispatchers.Main) {
            applyForceUpdateState(isDemo, info, forceUpdateInfo)
        }
    } catch (_: Exception) {
    }
}
