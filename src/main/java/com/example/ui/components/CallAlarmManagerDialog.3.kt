/*
 * Holds helpers for an alarm-editing dialog that work on state holders owned by the caller: a
 * native time picker writes the chosen hour and minute, a row composable reads them back to show
 * the time, and contact helpers fill name, key and phone from a family member or staff device.
 * Every helper writes through the same MutableState objects the caller passes in, so the caller's
 * UI recomposes when they change. The colour shown depends on which mode flag is set.
 */
package com.example.ui.components

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppTokens
import com.example.ui.theme.blueLight
import com.example.ui.theme.greenLight
import com.example.ui.theme.pinkLight
import com.example.ui.theme.videoActionPurple

// Opens the native Android time picker to select an alarm time.
fun showTimePicker(
    context: Context,
    pickedFromContact: MutableState<Boolean>,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState
) {
    // The contact flag is set when the picker opens, before any time is chosen, so it stays set
    // even if the dialog is dismissed without a choice.
    pickedFromContact.setContactSelected(true)
    // The picker starts at the current hour and minute, uses a 12-hour view because of the final
    // false, and calls the listener only when the user confirms a time.
    TimePickerDialog(
        context,
        { _, hour, minute ->
            selectedHour.setHour(hour)
            selectedMinute.setMinute(minute)
        },
        selectedHour.selectedHour(),
        selectedMinute.selectedMinute(),
        false
    ).show()
}

// Shows the selected alarm time next to a clock icon, tinted by the active mode.
@Composable
fun ColumnScope.alarmTimeRow(
    isHomeScreenMode: Boolean,
    isGreenGroupMode: Boolean,
    isRoutinePlanMode: Boolean,
    isRecordMode: Boolean,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Alarm Time", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            val formattedTime = formatAlarmTime(selectedHour.selectedHour(), selectedMinute.selectedMinute())
            val headingSize = AppTokens.Type.titleLg
            // Modes are checked in a fixed order (home, green group, routine plan, record) and the
            // first true flag wins. If both green group and record are true, the text is
            // greenLight, and with no flag set it falls back to blueLight.
            Text(
                text = formattedTime,
                color = if (isHomeScreenMode) pinkLight else if (isGreenGroupMode) greenLight else if (isRoutinePlanMode) Color(0xFFFF6D00) else if (isRecordMode) videoActionPurple else blueLight,
                fontSize = headingSize,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // The icon tint repeats the text's colour chain, so any change to the mode order or
        // colours must be made in both places to keep them matching.
        TronIcon(
            icon = Icons.Default.AccessTime,
            contentDescription = "Time",
            tint = if (isHomeScreenMode) pinkLight else if (isGreenGroupMode) greenLight else if (isRoutinePlanMode) Color(0xFFFF6D00) else if (isRecordMode) videoActionPurple else blueLight
        )
    }
}

// Stores the typed title text.
fun onTitleChanged(it: String, selectedAlarmLabel: MutableState<String>) {
    selectedAlarmLabel.setTitle(it)
}

// Stores the typed note text.
fun onNoteChanged(it: String, selectedVisitNote: MutableState<String>) {
    selectedVisitNote.setNote(it)
}

/** Fills the contact fields from a family member and names the alarm after them while the label is blank or a wake-up default. */
fun fillFromMember(
    member: FamilyMemberEntity,
    pickedFromContact: MutableState<Boolean>,
    displayName: MutableState<String>,
    key: MutableState<String>,
    phone: MutableState<String>,
    selectedAlarmLabel: MutableState<String>
) {
    pickedFromContact.setContactSelected(true)
    displayName.setDisplayName(member.memberName)
    // Member keys join the group code and id with an underscore, so group code G1 with id 7 gives
    // G1_7.
    key.setKey("${member.groupCode}_${member.id}")
    phone.setPhone(member.memberPhone)
    // A label that names someone else's wake-up alarm is replaced when a new member is picked. A
    // custom label without Wake-up, such as Dentist, is kept.
    if (selectedAlarmLabel.alarmLabel().isBlank() || selectedAlarmLabel.alarmLabel().contains("Wake-up") || selectedAlarmLabel.alarmLabel() == "Child Morning Wake-up") {
        selectedAlarmLabel.setAlarmLabel("${member.memberName} Wake-up Alarm")
    }
}

/** Fills the contact fields from a staff device. */
fun fillFromStaff(
    staff: StaffDeviceEntity,
    pickedFromContact: MutableState<Boolean>,
    displayName: MutableState<String>,
    key: MutableState<String>,
    phone: MutableState<String>
) {
    pickedFromContact.setContactSelected(true)
    // The role is added in parentheses after the staff name, giving the form Name (Role).
    displayName.setDisplayName("${staff.staffName} (${staff.role})")
    // Staff keys are the bare device id, without the group prefix that member keys carry.
    key.setKey(staff.deviceId)
    phone.setPhone(staff.staffPhone)
}
