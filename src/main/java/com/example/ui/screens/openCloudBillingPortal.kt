/*
 * Runs as a suspend function, so callers need a coroutine. Any exception from reading the portal
 * URL or launching the browser is logged and swallowed, not rethrown.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.example.ui.components.TronConsoleNotifier
import com.example.util.AppConfig
import com.example.util.SafeLog
import com.example.util.SessionAuthManager

/**
 * Checks the cloud session (warning the user if it can't be confirmed), then opens
 * the portal URL from [AppConfig.getDedicatedPortalUrl] in a browser.
 */
private suspend fun openCloudBillingPortal(appContext: Context) {
    val ok = SessionAuthManager.ensureValidCloudSession(appContext)
    // A failed session check does not stop the portal from opening; the user only gets a warning.
    if (!ok) {
        TronConsoleNotifier.notify(
            appContext,
            "We couldn't confirm your cloud session yet. Check your connection and try again."
        )
    }
    try {
        val portalUrl = AppConfig.getDedicatedPortalUrl(appContext)
        val billingIntent = Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl)).apply {
            // Needed because appContext may not be an Activity, and starting an activity from a
            // non-Activity context needs a new task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(billingIntent)
    } catch (e: Exception) {
        SafeLog.w("SettingsScreen", "Something in this part did not work", e)
    }
}
