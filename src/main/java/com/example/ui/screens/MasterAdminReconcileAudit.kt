package com.example.ui.screens

import android.content.Context
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ComputeBillingManager

/**
 * Reconciles the local audit with the cloud, then notifies the user.
 */
internal val reconcileAuditAndNotify: suspend (Context) -> Unit = { context ->
    ComputeBillingManager.reconcileLocalAuditWithCloud(context)
    TronConsoleNotifier.notify(context, "Your records were checked against your account.")
}
