/*
 * Passes a statement URL to the system as a view intent, so any app that handles the link can open
 * it.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.util.SafeLog

/**
 * Open the statement URL in the device's default browser. Any failure
 * while starting the activity is caught and logged.
 */
internal fun openStatementUrl(ctx: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ctx.startActivity(intent)
    } catch (e: Exception) {
        // Failures such as no app being able to handle the link are only logged, and the user sees
        // no message.
        SafeLog.w("UsagePaywallScreen", "Something in this part did not work", e)
    }
}
