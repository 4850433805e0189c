/*
 * Runs the user-switch and logout purge and logs any exception instead of letting it reach the
 * caller.
 */
package com.example.util

import android.content.Context
import com.example.util.SessionAuthManager.purgeDeviceDataForUserSwitchOrLogout

/** Wipes account-scoped local data, logging any failure. */
fun logoutPurge(appContext: Context) {
    try {
        purgeDeviceDataForUserSwitchOrLogout(appContext)
    } catch (e: Exception) {
        SafeLog.e("SessionAuthManager", "purgeDeviceDataForUserSwitchOrLogout failed", e)
    }
}
