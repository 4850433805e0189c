/*
 * Clears both the leaving-in-progress and dialog flags after a successful leave. It then tells the
 * user that the company keeps its clients and team records.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier

internal inline fun leaveOrganizationSuccess(
    context: Context,
    companyName: String,
    isLeavingOrganization: MutableState<Boolean>,
    showLeaveOrganizationDialog: MutableState<Boolean>
) {
    isLeavingOrganization.value = false
    showLeaveOrganizationDialog.value = false
    TronConsoleNotifier.notify(
        context,
        "You've left $companyName. " +
            "Its clients and its team records stay with the company."
    )
}
