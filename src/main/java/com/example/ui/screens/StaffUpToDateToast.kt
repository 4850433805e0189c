/*
 * Builds the confirmation message for a saved staff record and hands it to the shared console
 * notifier.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.StaffDeviceEntity
import com.example.ui.components.TronConsoleNotifier

/** Post a confirmation toast naming the staff member, or a generic label when the name is blank. */
internal fun notifyStaffUpToDate(context: Context, updated: StaffDeviceEntity) {
    // A blank or whitespace-only name yields "Your teammate is up to date."
    TronConsoleNotifier.notify(context, "✅ ${updated.staffName.ifBlank { "Your teammate" }} is up to date.")
}
