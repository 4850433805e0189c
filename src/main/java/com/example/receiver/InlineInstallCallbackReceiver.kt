/*
 * Receives the result of an app update installed through a PackageInstaller session
 * (AppUpdateManager commits the session with this receiver's pending intent). When the system asks
 * the user to confirm, the confirmation screen it hands over is opened; success and failure are
 * logged, and a failure is shown to the user.
 */
package com.example.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.example.ui.components.TronConsoleNotifier
import com.example.util.SafeLog

class InlineInstallCallbackReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                try {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    SafeLog.e(TAG, "The install confirmation could not be opened", e)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> SafeLog.i(TAG, "Update installed")
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                SafeLog.w(TAG, "Update install failed with status $status: $message")
                TronConsoleNotifier.notify(context, "The update could not be installed. Please try again.")
            }
        }
    }

    private companion object {
        const val TAG = "InlineInstallCallbackReceiver"
    }
}
