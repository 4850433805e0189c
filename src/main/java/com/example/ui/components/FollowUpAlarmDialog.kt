/*
 * Shows a full-width dialog for scheduling a follow-up reminder about a call to one phone number.
 * It works out a display name and formatted number, then keeps the chosen label, note, repeat and
 * vibrate flags, quick-set choice and alarm time as Compose state. All of that state, the database
 * and the callbacks go to FollowUpAlarmDialogContent, which reads and changes the state objects
 * directly. Every dismissal goes through the auto-dismiss signal, which gets !hasAlarm.value as
 * its enable flag.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@Composable
fun FollowUpAlarmDialog(
    targetContactName: String,
    targetPhoneNumber: String,
    onDismiss: () -> Unit,
    onSave: ((CallAlarmEntity) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The database is fetched once per composition instance and is given the composition-scoped
    // coroutine scope.
    val db = remember { WhoCallerDatabase.getDatabase(context, scope) }
    val isTron = WhoCallerThemeStyle.isTron()

    // Resolve display name/number
    val numberDisplay = remember(targetPhoneNumber) {
        // A blank number becomes "Unknown" before formatting, and the result is recomputed only
        // when targetPhoneNumber changes.
        PhoneNumberNormalizer.formatDisplay(targetPhoneNumber.ifBlank { "Unknown" })
    }
    val displayName = remember(targetContactName, targetPhoneNumber) {
        // The contact name wins unless it is blank or equals "Unknown" in any letter case, so
        // "unknown" falls back to the formatted number.
        if (targetContactName.isNotBlank() && !targetContactName.equals("Unknown", ignoreCase = true))
            targetContactName
        else
            numberDisplay
    }

    // States
    val followUpLabels = listOf(
        "📞 Sales Follow-Up Call",
        "📋 Send Quotation / Proposal",
        "🤝 Client Meeting & Discussion",
        "💰 Payment & Invoice Reminder",
        "🔄 Repeat Order / AMC Check-in",
        "⏰ General Call Follow-Up"
    )
    // rememberSaveable keeps these choices through configuration changes, and the label starts as
    // the first entry in the list.
    val selectedLabel = rememberSaveable { mutableStateOf(followUpLabels.first()) }
    val note = rememberSaveable { mutableStateOf("") }                          // ← FREE TEXT
    val isRepeating = rememberSaveable { mutableStateOf(true) }
    val isVibrating = rememberSaveable { mutableStateOf(true) }

    val now = Calendar.getInstance()
    // The starting alarm time is 30 minutes after the first composition, so 10:15 becomes 10:45,
    // which matches the "30min" quick-set default.
    val alarmTime = remember {
        val cal = Calendar.getInstance()
        cal.add(Calendar.MINUTE, 30)
        mutableStateOf(cal)
    }
    // The pattern gives 12-hour time with an AM/PM marker, such as "10:45 PM", formatted in the
    // device's default locale.
    val timeFormat = remember { SimpleDateFormat("hh:mm a", Locale.getDefault()) }
    val dateFormat = remember { SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()) }

    // Quick-set state
    val selectedQuickSet = rememberSaveable { mutableStateOf("30min") }

    // While this is set, auto-dismiss is disabled
    val hasAlarm = rememberSaveable { mutableStateOf(false) }

    // Action button handlers
    val onConfirmAction = remember(hasAlarm, context, selectedQuickSet) {
        { onConfirm(context, hasAlarm, alarmTime, selectedQuickSet) }
    }
    val onCancelAction = remember(hasAlarm, context, selectedQuickSet) {
        { onCancel(context, hasAlarm, alarmTime, selectedQuickSet) }
    }

    // Auto-dismiss signal with a 2 second delay
    val dismiss = rememberAutoDismissSignal(!hasAlarm.value, 2000L, onDismiss)

    // Setting usePlatformDefaultWidth to false lets the content size itself past the platform
    // dialog width.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        FollowUpAlarmDialogContent(
            isTron = isTron,
            hasAlarm = hasAlarm,
            note = note,
            onDismiss = dismiss,
            displayName = displayName,
            numberDisplay = numberDisplay,
            followUpLabels = followUpLabels,
            selectedLabel = selectedLabel,
            selectedQuickSet = selectedQuickSet,
            alarmTime = alarmTime,
            onConfirm = onConfirmAction,
            onCancel = onCancelAction,
            dateFormat = dateFormat,
            timeFormat = timeFormat,
            isRepeating = isRepeating,
            isVibrating = isVibrating,
            targetPhoneNumber = targetPhoneNumber,
            context = context,
            db = db,
            onSave = onSave
        )
    }
}
