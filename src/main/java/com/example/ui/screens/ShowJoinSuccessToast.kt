/*
 * Closes the join-staff-company dialog by clearing its state, then shows a notice naming the
 * parent company that was joined.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.ui.components.TronConsoleNotifier

fun showJoinSuccessToast(
    context: Context,
    parentCompany: String,
    showJoinStaffCompanyDialog: MutableState<Boolean>
) {
    showJoinStaffCompanyDialog.value = false
    TronConsoleNotifier.notify(context, "🎉 Successfully connected to $parentCompany!")
}
