/*
 * Checks the usage-stats app-op for this app's own uid and package, and opens the system Usage
 * Access screen so the user can grant it, falling back to the general Settings screen.
 */
package com.example.util

import android.content.Context
import android.content.Intent

/** Checks for and opens the Usage Access permission. */
object UsageStatsHelper {

    /**
     * Any exception, like a missing AppOpsManager, reports no permission.
     */
    fun hasUsageStatsPermission(context: Context): Boolean = try {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? android.app.AppOpsManager
        if (appOps == null) false
        else {
            @Suppress("DEPRECATION")
            val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.packageName)
            } else {
                appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.packageName)
            }
            // Only MODE_ALLOWED counts; every other mode, including MODE_DEFAULT, reads as not
            // granted.
            mode == android.app.AppOpsManager.MODE_ALLOWED
        }
    } catch (_: Exception) { false }

    fun openUsageAccessSettings(context: Context) {
        try {
            // NEW_TASK lets a non-Activity context start the screen.
            context.startActivity(
                Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // If general Settings also fails, the error is logged and nothing is thrown.
            try { context.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            catch (e: Exception) { SafeLog.w("UsageStatsHelper", "Something in this part did not work", e) }
        }
    }
}
