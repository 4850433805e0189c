/*
 * A dialog that collects the settings for a call alarm, checks them when the user taps send, and
 * turns them into a CallAlarmEntity. Every field lives in remembered Compose state, so values
 * survive recomposition but reset when the dialog leaves composition. Tapping a member chip or an
 * instruction chip rewrites the title from the current instruction and member. On send, the dialog
 * validates the input, builds the entity, shows a message and dismisses itself. It then inserts
 * the entity on the application scope and calls onAlarmSent only after that insert has returned.
 */
package com.example.ui.components

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.data.model.ParentalMember
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import java.util.Calendar
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberAlarmScheduleDialog(
    contactName: String,
    contactNumber: String,
    alarmType: String,
    onDismiss: () -> Unit,
    onAlarmSent: (CallAlarmEntity) -> Unit,
    familyCircle: List<ParentalMember>,
    onManageFamily: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember keeps getDatabase from being called again on every recomposition; the same instance
    // serves the insert launched on send.
    val database = remember { WhoCallerDatabase.getDatabase(context) }
    // The theme's primary colour is read once here and reused for the time text and the clock
    // icon.
    val accent = MaterialTheme.colorScheme.primary
    // This one flag decides the instruction options, whether the empty-circle prompt appears,
    // whether a member is required on send, and which type strings the saved entity carries.
    val isStaffCall = alarmType == "STAFF_ASSIGNED"

    // The first option becomes the default instruction; with contactName "Ana" on a staff call,
    // the chips are "Office Ana" and "Ask Ana Details".
    val instructionsOptions = if (isStaffCall) {
        listOf("Office $contactName", "Ask $contactName Details")
    } else {
        listOf("Ma please call father", "Call $contactName")
    }

    // The first family member is preselected; with an empty circle this is "", so no member can
    // match and a non-staff send is refused.
    var memberName by remember { mutableStateOf(familyCircle.firstOrNull()?.name ?: "") }
    var callNumber by remember { mutableStateOf(contactNumber) }
    // An instruction is preselected, but the title stays blank until a chip is tapped or text is
    // typed, so an untouched dialog fails the title check.
    var callInstruction by remember { mutableStateOf(instructionsOptions.first()) }
    var title by remember { mutableStateOf("") }
    // This is seeded once from the first member; tapping another member chip changes memberName
    // and the title but leaves this field as it was.
    var memberPhone by remember { mutableStateOf(familyCircle.firstOrNull()?.phoneNumber ?: "") }
    // Hour and minute come from separate Calendar instances, so the dialog opens on the current
    // local time, for example 14 and 5 when opened at 14:05.
    var alarmHour by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) }
    var alarmMinute by remember { mutableIntStateOf(Calendar.getInstance().get(Calendar.MINUTE)) }
    var sound by remember { mutableStateOf("GENTLE_CHIME") }
    var selectedAlarmType by remember { mutableStateOf(alarmType) }
    var note by remember { mutableStateOf("") }

    val soundOptions = listOf("GENTLE_CHIME", "URGENT_RING")
    // This is looked up again on every recomposition by exact name match; if two members share a
    // name, the first one in the list wins.
    val selectedMember = familyCircle.firstOrNull { it.name == memberName }

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text = "Schedule alarm", style = MaterialTheme.typography.titleLarge)

                // The prompt only appears for non-staff alarms with no members, because only that
                // case needs someone from the circle before it can send.
                if (!isStaffCall && familyCircle.isEmpty()) {
                    TextButton(onClick = onManageFamily) {
                        Text(text = "Add someone to your family circle")
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per member; with instruction "Call Ana" and member "Ben",
                    // substringAfter(" ") yields "Ana" and the title becomes "Ana for Ben".
                    familyCircle.forEach { member ->
                        val name = member.name
                        val selected = memberName == name
                        FilterChip(
                            selected = selected,
                            onClick = {
                                memberName = name
                                // The title is the chosen instruction without its first word, addressed to the member.
                                title = callInstruction.substringAfter(" ").trim() + " for " + name
                            },
                            label = {
                                Text(
                                    text = name,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                        )
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing an instruction rebuilds the title with whatever memberName holds,
                    // so with no member chosen "Call Ana" gives "Ana for ", because only the
                    // instruction part is trimmed.
                    instructionsOptions.forEach { option ->
                        val selected = callInstruction == option
                        FilterChip(
                            selected = selected,
                            onClick = {
                                callInstruction = option
                                title = option.substringAfter(" ").trim() + " for " + memberName
                            },
                            label = {
                                Text(
                                    text = option,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                        )
                    }
                }

                // A manually typed title is overwritten as soon as another member or instruction
                // chip is tapped.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(text = "Activity title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This starts as the number passed in and is saved trimmed as contactNumber.
                OutlinedTextField(
                    value = callNumber,
                    onValueChange = { callNumber = it },
                    label = { Text(text = "Number to call") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // This is saved trimmed as targetMemberPhone, whatever member is selected.
                OutlinedTextField(
                    value = memberPhone,
                    onValueChange = { memberPhone = it },
                    label = { Text(text = "Their phone number") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The note is multi-line and saved trimmed; an empty note is allowed.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(text = "Note") },
                    modifier = Modifier.fillMaxWidth(),
                )

                // A fresh TimePickerDialog opens on each tap, starting from the current state,
                // with false asking for the 12-hour view; its callback writes the state, which
                // recomposes the time text below.
                OutlinedCard(
                    onClick = {
                        TimePickerDialog(
                            context,
                            { _, selectedHour, selectedMinute ->
                                alarmHour = selectedHour
                                alarmMinute = selectedMinute
                            },
                            alarmHour,
                            alarmMinute,
                            false,
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column {
                            Text(
                                text = formatAlarmTime(alarmHour, alarmMinute),
                                color = accent,
                                fontSize = fluid(24.sp),
                                fontWeight = FontWeight.Black,
                            )
                            Text(
                                text = "Tap to adjust alarm time",
                                fontSize = AppTokens.Type.labelSm,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        TronIcon(
                            Icons.Default.AccessTime,
                            null,
                            Modifier.size(28.dp),
                            accent,
                        )
                    }
                }

                // The sound string is stored in the entity exactly as it is shown on the chip.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    soundOptions.forEach { option ->
                        val selected = sound == option
                        FilterChip(
                            selected = selected,
                            onClick = { sound = option },
                            label = {
                                Text(
                                    text = option,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                )
                            },
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel only dismisses; nothing is validated or saved.
                    TextButton(onClick = onDismiss) {
                        Text(text = "Cancel")
                    }
                    Button(
                        onClick = {
                            if (title.isBlank()) {
                                // isBlank also rejects titles made only of spaces, and the title
                                // check runs before the member check.
                                TronConsoleNotifier.notify(context, "Please enter an activity title")
                                return@Button
                            }
                            if (!isStaffCall && selectedMember == null) {
                                // For non-staff alarms, memberName must match a member in
                                // familyCircle. Once past this check, the entity gets
                                // FAMILY_REMOTE and FAMILY_MEMBER, while staff calls get
                                // STAFF_ASSIGNED and STAFF_MEMBER.
                                TronConsoleNotifier.notify(
                                    context,
                                    "Choose someone from your family circle first, so the alarm reaches the right phone.",
                                )
                                return@Button
                            }
                            val isFamilyRemote = !isStaffCall && selectedMember != null
                            val entity = CallAlarmEntity(
                                title = title.trim(),
                                contactName = memberName.trim(),
                                contactNumber = callNumber.trim(),
                                hour = alarmHour,
                                minute = alarmMinute,
                                sound = sound,
                                isEnabled = true,
                                alarmType = if (isFamilyRemote) "FAMILY_REMOTE" else if (isStaffCall) "STAFF_ASSIGNED" else selectedAlarmType,
                                notes = note.trim(),
                                createdAt = System.currentTimeMillis(),
                                targetType = if (isFamilyRemote) "FAMILY_MEMBER" else if (isStaffCall) "STAFF_MEMBER" else "SELF",
                                targetMemberName = memberName.trim(),
                                targetMemberPhone = memberPhone.trim(),
                            )
                            val recipient = memberName.ifBlank { "your family member" }
                            val time = formatAlarmTime(alarmHour, alarmMinute)
                            TronConsoleNotifier.notify(
                                context,
                                "Sending the alarm to $recipient - it will ring on their phone at $time",
                            )
                            onDismiss()
                            WhoCallerDatabase.applicationScope.launch {
                                // The dialog has already been dismissed, so the insert runs on the
                                // application scope rather than a scope tied to this composition
                                // and is not cancelled when the dialog goes away.
                                database.callAlarmDao().insert(entity)
                                // This runs only after insert returns, so if the insert throws,
                                // the caller is never told of the entity, even though the
                                // confirmation message has already been shown.
                                onAlarmSent(entity)
                            }
                        },
                    ) {
                        Text(text = "Send alarm")
                    }
                }
            }
        }
    }
}
