/*
 * Applies the UI side of a finished join by hiding the dialog and then announcing the parent
 * company.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier

/** Close the dialog and toast the confirmation after a join is committed. */
internal fun notifyJoinStaffCompanySuccess(
    context: Context,
    parentCompany: String,
    showJoinStaffCompanyDialog: MutableState<Boolean>,
) {
    // Setting the shared state to false lets the composition remove the dialog.
    showJoinStaffCompanyDialog.value = false
    TronConsoleNotifier.notify(context, "🎉 Successfully connected to $parentCompany!")
}
