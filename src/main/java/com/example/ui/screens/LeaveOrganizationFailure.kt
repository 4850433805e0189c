/*
 * Resets the leaving-in-progress flag after a failed leave and shows a message built from the
 * failure reason and company name. The dialog flag is not touched here.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.api.StaffSyncFailure
import com.example.ui.components.TronConsoleNotifier

internal inline fun leaveOrganizationFailure(
    context: Context,
    reason: StaffSyncFailure,
    companyName: String,
    isLeavingOrganization: MutableState<Boolean>
) {
    isLeavingOrganization.value = false
    val message = leaveOrganizationMessage(reason, companyName)
    TronConsoleNotifier.notify(context, message)
}

/** The notice after leaving [companyName] failed: what stopped it, in the failure's own words. */
internal fun leaveOrganizationMessage(reason: StaffSyncFailure, companyName: String): String =
    "Couldn't leave ${companyName.ifBlank { "the organisation" }}. ${reason.humanSummary}"
