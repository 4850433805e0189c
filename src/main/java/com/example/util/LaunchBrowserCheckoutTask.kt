/*
 * Opens the billing portal in an external browser once a valid cloud session is confirmed,
 * otherwise tells the user to sign in again; UI work runs on the main thread.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LaunchBrowserCheckoutTask(private val context: Context) {
    suspend fun run() {
        if (!SessionAuthManager.ensureValidCloudSession(context)) {
            withContext(Dispatchers.Main) {
                TronConsoleNotifier.notify(context, "Please sign in again to open your bill.")
            }
            return
        }
        val token = SessionAuthManager.currentUser.value?.authToken.orEmpty()
        // Keeps the configured host but replaces the path and drops the query, putting the encoded
        // token in the fragment as wt; with no user it is empty.
        val portalUrl = Uri.parse(AppConfig.cloudApiUrl).buildUpon()
            .path("/portal.html").clearQuery()
            .fragment("wt=${Uri.encode(token)}")
            .build()
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, portalUrl)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
