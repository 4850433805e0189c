/*
 * Logs the current session out through SessionAuthManager using the held context.
 */
package com.example.util

import android.content.Context

internal class LogoutAfterBillingCycleOverview(private val context: Context) {
    suspend fun execute() {
        SessionAuthManager.logout(context)
    }
}
