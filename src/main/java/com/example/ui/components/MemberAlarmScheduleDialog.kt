/*
 * Shows a full-width dialog for scheduling a reminder alarm for one member, with staff or family
 * wording chosen from memberType. Every form field lives in a rememberSaveable holder, so entries
 * survive configuration changes. A few read-only values are derived here: the activity list, the
 * roles, the matched member and the accent colour. All of these, plus the database, context and
 * clipboard, are passed to MemberAlarmScheduleDialogContent, which reads and writes the same
 * holders.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.data.model.ParentalMember
import com.example.ui.theme.BlueLight
import com.example.ui.theme.VideoActionPurple

@Composable
fun MemberAlarmScheduleDialog(
    targetMemberName: String,
    targetMemberPhone: String,
    memberType: String = "FAMILY",
    onDismiss: () -> Unit,
    onSave: ((CallAlarmEntity) -> Unit)? = null,
    members: List<ParentalMember> = emptyList(),
    onComplete: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // remember keeps one database handle across recompositions instead of calling getDatabase each
    // time, and it is given the composition-bound coroutine scope.
    val database = remember { WhoCallerDatabase.getDatabase(context, coroutineScope) }

    // Any memberType other than STAFF in any letter case, for example "staff" or "Staff", takes
    // the family path.
    val isStaff = memberType.equals("STAFF", ignoreCase = true)

    // Morning & Essentials (non-staff members)
    val familyActivityOptions = listOf(
        "🌅 Morning Wake-Up",
        "💊 Medicine Reminder",
        "🚶 Morning Walk / Workout",
        "📞 Daily Check-In Call",
        "🧎 Prayer / Puja Time",
        "🩺 Health Check-Up",
        "⏰ Custom Activity"
    )
    
    // Work Operations & Staff Tasks (STAFF)
    val workOperationOptions = listOf(
        "📊 Shift Start Check-in",
        "💼 Sales Follow-Up Call",
        "🎯 Daily Quota Review",
        "🚚 Site Visit / Delivery",
        "📞 Customer Follow-up",
        "⏰ Custom Work Task"
    )

    val alarmOptions = if (isStaff) workOperationOptions else familyActivityOptions

    // For staff a blank name becomes "Staff Member", while for family members the given name is
    // kept even when blank.
    val customMemberName = rememberSaveable { mutableStateOf(if (isStaff) (if (targetMemberName.isBlank()) "Staff Member" else targetMemberName) else targetMemberName) }
    val customMemberPhone = rememberSaveable { mutableStateOf(targetMemberPhone) }

    val professionalRoles = if (isStaff) listOf("Sales Executive", "Delivery Staff", "Support Rep", "Field Manager") else emptyList()
    
    // Member whose phone matches the entered phone, if any
    val linkedMember = members.find { it.memberPhone == customMemberPhone.value }

    val selectedAlarmType = rememberSaveable { mutableStateOf(alarmOptions.first()) }
    // The title is built once from the initial name, so later edits to customMemberName do not
    // change it here.
    val alarmTitle = rememberSaveable { mutableStateOf(if (isStaff) "Shift Start for ${customMemberName.value}" else "Wake-up for ${customMemberName.value}") }
    val selectedTime = rememberSaveable { mutableStateOf("") }
    // Time defaults to 7:30 while selectedTime starts empty until the user picks one.
    val selectedHour = rememberSaveable { mutableIntStateOf(7) }
    val selectedMinute = rememberSaveable { mutableIntStateOf(30) }
    val selectedRepeat = rememberSaveable { mutableStateOf("DAILY") }
    val targetActionType = rememberSaveable { mutableStateOf("CALL") } // CALL, MEME_VIDEO, VIDEO_ACTION
    val videoNoteMessage = rememberSaveable { mutableStateOf("") }

    // Starts true only for staff with a non-blank initial phone and always false for family
    // members.
    val canSave = rememberSaveable { mutableStateOf(isStaff && customMemberPhone.value.isNotBlank()) }

    // Recomputed whenever targetActionType changes, and any value other than the two video types
    // gets BlueLight.
    val accentColor = when (targetActionType.value) {
        "MEME_VIDEO" -> Color(0xFFFF6D00)
        "VIDEO_ACTION" -> VideoActionPurple
        else -> BlueLight
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        MemberAlarmScheduleDialogContent(isStaff,
            members,
            alarmTitle,
            selectedTime,
            videoNoteMessage,
            context,
            selectedHour,
            selectedMinute,
            linkedMember,
            targetActionType,
            customMemberName,
            customMemberPhone,
            selectedRepeat,
            onDismiss,
            database,
            canSave,
            onSave,
            accentColor,
            professionalRoles,
            selectedAlarmType,
            onComplete,
            alarmOptions,
            clipboardManager)
    }
}
