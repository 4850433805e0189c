/*
 * Wraps one status as a no-argument callback that hands it to the status manager's share routine.
 */
package com.example.ui.screens

import android.content.Context

private class ShareStatusAction(
    private val context: Context,
    private val status: com.example.util.WhatsAppStatusManager.StatusMedia
) : () -> Unit {
    override fun invoke() {
        com.example.util.WhatsAppStatusManager.shareStatus(context, status)
    }
}
