/*
 * Shows a full-width dialog for scheduling a reminder alarm for one member, with staff or family
 * wording chosen from memberType. Every form field lives in a rememberSaveable holder, so entries
 * survive configuration changes. A few read-only values are derived here: the activity list, the
 * roles, the matched member and the accent colour. All of these, plus the database, context and
 * clipboard, are passed to MemberAlarmScheduleDialogContent, which reads and writes the same
 * holders.
 */
package com.example.ui.components

import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AlarmAdd
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.HeartSyncEngine
import com.example.util.NotificationHelper
import com.example.util.PhotoUploadWorker
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.data.model.ParentalMember
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.VideoActionPurple
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import com.example.util.CallSchedulerHelper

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


/*
 * Renders a full-screen sheet for scheduling an alarm. It collects a recipient, an activity, a
 * reminder title, a delivery method, an optional link and note, a time and a repeat rule, all kept
 * in remembered Compose state that is read and written only through the small private helpers at
 * the end. Family mode picks the recipient from `members`; staff mode uses role chips or typed
 * name and phone. Picking a recipient or an activity rewrites the title as "<activity after its
 * first space> for <name>". The save button checks the name, computes the next trigger time,
 * registers the alarm with CallSchedulerHelper (which stores it), may
 * run an online onboarding request that ends in a chat deep link, may send an invite, and then
 * calls `onSave`; `onClose` comes later from the offline or online completion path.
 */
/**
 * `isStaff` switches the whole form between family mode, where `members` is listed, and staff
 * mode, where `staffRoles` become chips. Each entry of `activityOptions` is split at its first
 * space, and only the part after it goes into titles and the category, so an option with no space
 * is used whole. `initialMember` seeds the family selection; the save payload carries the fixed
 * brand "WhoCaller Plus".
 */
@Composable
fun MemberAlarmScheduleDialog(
    context: Context,
    initialMember: ParentalMember?,
    isStaff: Boolean,
    members: List<ParentalMember>,
    activityOptions: List<String>,
    staffRoles: List<String>,
    // Not used for seeding: the chooser always starts at the first activity option.
    initialActivity: String = "",
    // Optional "+ Add new member" action. When non-null, the empty family state
    // shows a button that invokes it.
    onAddMember: (() -> Unit)? = null,
    onClose: () -> Unit,
    onSave: (alarmTimestamp: Long, reminder: String, callTarget: String) -> Unit
) {
    // Remembered, so the lookup runs once while the dialog stays in composition; it is used only
    // by the save coroutine that inserts the invite row.
    val db = remember { WhoCallerDatabase.getDatabase(context) }

    // One accent colour drives the header badge, the clock icon and the save button, so a theme
    // change restyles all three together.
    val accent: Color = WhoCallerThemeStyle.dialogAccent()
    // Shared clipboard instance used by the paste-link button.
    val clipboard = LocalClipboardManager.current
    // A fresh Calendar is made on every recomposition, but only the first composition's reading
    // matters, because the remember blocks below compute their seeds just once.
    val cal = Calendar.getInstance()
    // Seeds the hour from the current time, except that hour 0 is replaced by 9. For example,
    // opening at 00:40 shows 9:40 and opening at 14:40 shows 14:40; the minute is always the
    // current minute.
    val hourState = remember { mutableIntStateOf(if (cal.get(Calendar.HOUR_OF_DAY) > 0) cal.get(Calendar.HOUR_OF_DAY) else 9) }
    val minuteState = remember { mutableIntStateOf(cal.get(Calendar.MINUTE)) }

    // Active selected target name
    val targetNameState = remember(isStaff, initialMember) {
        // Keyed on `isStaff` and `initialMember`, so a change to either resets the selection.
        // Staff mode starts blank, which forces a chip or a typed name before saving. Family mode
        // prefers `initialMember`, then the first member, then an empty string.
        mutableStateOf(if (isStaff) "" else (initialMember?.memberName ?: (members.firstOrNull()?.memberName ?: "")))
    }
    // Seeded in the same order as the name, so name and phone start out from the same member; the
    // member rows pick their highlight by comparing against this phone.
    val targetPhoneState = remember(isStaff, initialMember) {
        // An empty string here also hides the invite card further down until a phone is chosen or
        // typed.
        mutableStateOf(if (isStaff) "" else (initialMember?.memberPhone ?: (members.firstOrNull()?.memberPhone ?: "")))
    }

    // Active activity task
    // Seeded from `activityOptions` rather than `initialActivity`, so the chooser always
    // starts on one of the offered options; an empty options list gives "".
    val activityState = remember {
        // `remember` has no keys here, so a later change to `activityOptions` does not re-seed
        // this value. If the held option is not in the new list, no activity chip shows as
        // selected.
        mutableStateOf(activityOptions.firstOrNull() ?: "")
    }
    // A remembered reader that returns the state's value at the moment it is called; effects and
    // click handlers use it to read the latest activity.
    val activityOf: (MutableState<String>) -> String = remember { { it.value } }

    // State for dynamic reminders (e.g. "Speak & Record" texts)
    val reminderTextState = remember { mutableStateOf("") }

    // Attempt to auto-generate reminder title based on staff/member choice
    LaunchedEffect(targetNameState.value, activityState.value) {
        // The effect restarts whenever the name or the activity changes, including the first
        // composition, and it overwrites any title the user typed. While the name is blank nothing
        // happens, so a fresh staff dialog keeps an empty title until a name arrives.
        if (targetNameOf(targetNameState).isNotBlank()) {
            // The trim happens before the split, so a leading space cannot become the split point.
            // Example: activity "* Morning walk" with the name "Mum" gives "Morning walk for Mum".
            setReminderText(reminderTextState, "${activityOf(activityState).trim().substringAfter(" ")} for ${targetNameOf(targetNameState)}")
        }
    }

    // Note state
    // Optional free-text caregiver note; in CALL mode a non-blank note is sent as the
    // `callTarget` payload on save. Blank by default.
    val customNoteState = remember { mutableStateOf("") }
    // The same remembered-reader pattern as the activity; the note is read only by the CALL branch
    // of the save payload.
    val customNoteOf: (MutableState<String>) -> String = remember { { it.value } }
    // controlled by user: DAILY, WEEKDAYS, WEEKENDS, ONCE
    val repeatOptionState = remember { mutableStateOf("DAILY") }
    // selects: CALL  MEME_VIDEO  VIDEO_ACTION
    val mediaChoiceState = remember { mutableStateOf("VIDEO_ACTION") }
    // Link text
    val linkTextState = remember { mutableStateOf("") }
    // Auto Send invite notification state
    val notifyCheckedState = remember { mutableStateOf(false) }

    // Bottom-sheet geometry, with the Tron radiant-beam plate in the Tron theme.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 14.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // The theme check is read once here and used for both the clip shape and the plate; the
        // chips below call it again for their own shapes.
        val tron = WhoCallerThemeStyle.isTron()
        // Clip and background share this outline, so the content is cut to exactly the shape the
        // plate or surface is drawn in.
        val sheetShape = if (tron) TronCutShape(14.dp) else AppShape.sheet
        // Taking 92% of the height leaves a strip of the dimmed backdrop visible; the inner column
        // scrolls when the form is taller than that.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .clip(sheetShape)
                .then(
                    if (tron) {
                        // In the Tron theme the plate is painted by `tronRadiantPlate` with the
                        // surface colour and two gold tones, at the same 14 dp cut as the clip.
                        Modifier.tronRadiantPlate(14.dp, TronSurface, TronGold, TronGoldBright)
                    } else {
                        // In other themes a plain surface fill uses `AppShape.sheet`, which is the
                        // same shape the clip uses in this branch.
                        Modifier.background(MaterialTheme.colorScheme.surface, AppShape.sheet)
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The whole form scrolls vertically as one column. Each chip row below scrolls
            // sideways with its own remembered scroll state.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(18.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Header Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 42 dp circular badge tinted at 20% of the accent colour sits behind
                        // the mode icon.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(accent.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon follows the mode: a work icon for staff and a family icon
                            // otherwise.
                            TronIcon(
                                imageVector = if (isStaff) Icons.Filled.WorkOutline else Icons.Filled.FamilyRestroom,
                                contentDescription = null,
                                modifier = Modifier.size(AppTokens.Icon.lg),
                                tint = accent
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            // The title changes with `isStaff`; it does not depend on any
                            // selection state.
                            Text(
                                text = if (isStaff) "Schedule Staff Alarm" else "Schedule Family Alarm",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                fontSize = fluid(17.sp)
                            )
                            // In staff mode the subtitle shows the phone in parentheses only when
                            // it is non-blank, so name "Guard" with phone "12" reads "Target:
                            // Guard (12)". In family mode a blank name shows a prompt instead. It
                            // is held to one line, with an ellipsis for long text.
                            Text(
                                text = if (isStaff) "Target: ${targetNameOf(targetNameState)} ${if (targetPhoneOf(targetPhoneState).isNotBlank()) "(${targetPhoneOf(targetPhoneState)})" else ""}" else if (targetNameOf(targetNameState).isBlank()) "Choose someone from your family circle" else "Target: ${targetNameOf(targetNameState)}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = fluid(11.5.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // Closing here calls `onClose` directly, so nothing is stored or scheduled.
                    // The 48 dp size keeps a full touch target around the small glyph.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cancel", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp))
                    }
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))

                // 1. Select Staff / Familiar Member
                Text(
                    text = if (isStaff) "1. Select Staff Member" else "1. Select Family Member",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold
                )

                // Family mode lists the known members; the else branch gives staff mode its role
                // chips and free-text name and phone fields.
                if (!isStaff) {
                    // With no members the target stays blank, so the save button only shows its
                    // toast until a member exists and is picked.
                    if (members.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                text = "Nobody has been added to your family circle yet, so there is nobody to wake up. Add the person first, then come back and set their alarm.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppTokens.Type.labelSm
                            )
                            // The button appears only when the caller passes a callback. The
                            // dialog neither closes nor reloads after it; `members` comes from the
                            // caller.
                            if (onAddMember != null) {
                                Button(
                                    onClick = onAddMember,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp),
                                    shape = AppShape.hero
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.PersonAdd,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        "+ Add new member",
                                        fontSize = AppTokens.Type.labelSm,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The highlight is decided by phone, not name. Every member whose
                            // phone equals the current target phone lights up, so members who
                            // share a number, or all blank-phone members while the target phone is
                            // blank, highlight together.
                            members.forEach { member ->
                                val selected = member.memberPhone == targetPhoneOf(targetPhoneState)
                                // `clickable` comes before `padding`, so the whole padded row, not
                                // just its content, reacts to taps.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(AppShape.hero)
                                        .background(
                                            if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                                            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f)
                                        )
                                        .clickable {
                                            // Name and phone are set together, so the header, the
                                            // highlight, the invite card and the save payload all
                                            // describe one member.
                                            setTargetName(targetNameState, member.memberName)
                                            setTargetPhone(targetPhoneState, member.memberPhone)
                                            // The activity is read at tap time, so the title
                                            // matches whichever chip is selected now.
                                            val currentActivity = activityOf(activityState)
                                            // The split is at the first space and the trim comes
                                            // after it. Example: "* Wake up" gives "Wake up"; an
                                            // option with no space is kept whole.
                                            val prefix = currentActivity.substringAfter(" ").trim()
                                            // The title is written here right away; the name-keyed
                                            // effect then writes the same title again after the
                                            // name changes.
                                            setReminderText(reminderTextState, "$prefix for ${member.memberName}")
                                        }
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    TronIcon(
                                        imageVector = Icons.Filled.FamilyRestroom,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        // A blank name is shown as "Family member" only in this
                                        // row. The stored target name stays blank, so choosing
                                        // such a row still leaves the save blocked.
                                        Text(
                                            text = member.memberName.ifBlank { "Family member" },
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                                            fontSize = AppTokens.Type.labelMd
                                        )
                                        // A blank role falls back to the same label, and the first
                                        // character is upper-cased, so "grandmother" displays as
                                        // "Grandmother".
                                        Text(
                                            text = member.role.ifBlank { "Family member" }.replaceFirstChar { it.uppercase() },
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = AppTokens.Type.labelSm
                                        )
                                    }
                                    // The check icon carries a content description, so screen
                                    // readers announce which row is chosen.
                                    if (selected) {
                                        TronIcon(
                                            imageVector = Icons.Filled.CheckCircle,
                                            contentDescription = "Chosen",
                                            modifier = Modifier.size(20.dp),
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Staff roles scrollable standard chips
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        val staffEntries = staffRoles
                        // Each role becomes a chip. Choosing one stores the role text as the
                        // target name and leaves the phone field unchanged.
                        staffEntries.forEach { staff ->
                            val selected = targetNameOf(targetNameState).equals(staff, ignoreCase = true)
                            // Selection uses a case-insensitive name match, so typing "nurse" in
                            // the name field also highlights a "Nurse" chip. Tapping a chip
                            // replaces whatever name was typed.
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    setTargetName(targetNameState, staff)
                                    // Auto setup contextual default tasks
                                    val currentActivity = activityOf(activityState).substringAfter(" ").trim()
                                    setReminderText(reminderTextState, "$currentActivity for $staff")
                                },
                                label = {
                                    Text(
                                        staff,
                                        fontSize = AppTokens.Type.labelSm,
                                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                        color = WhoCallerThemeStyle.filterChipContent(selected)
                                    )
                                },
                                shape = if (WhoCallerThemeStyle.isTron()) TronCutShape(10.dp) else AppShape.chip,
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = WhoCallerThemeStyle.filterChipContainer(false),
                                    labelColor = WhoCallerThemeStyle.filterChipContent(false),
                                    selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                    selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected)
                                ),
                                border = WhoCallerThemeStyle.filterChipBorder(selected)
                            )
                        }
                    }
                    // Typed name and phone share the row at equal weight, as a fallback for people
                    // outside the role list.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each keystroke rewrites the title with the typed name, and the
                        // name-keyed effect then writes it again once the name is non-blank.
                        OutlinedTextField(
                            value = targetNameOf(targetNameState),
                            onValueChange = {
                                setTargetName(targetNameState, it)
                                setReminderText(reminderTextState, "${activityOf(activityState).substringAfter(" ").trim()} for $it")
                            },
                            modifier = Modifier.weight(1f),
                            label = { Text("Staff Name", fontSize = AppTokens.Type.labelSm) },
                            singleLine = true,
                            shape = AppShape.hero
                        )
                        // Any text is accepted here. Whitespace and non-digits are stripped only
                        // later, in the online branch. A non-blank value reveals the invite card.
                        OutlinedTextField(
                            value = targetPhoneOf(targetPhoneState),
                            onValueChange = { setTargetPhone(targetPhoneState, it) },
                            modifier = Modifier.weight(1f),
                            label = { Text("Phone / Code", fontSize = AppTokens.Type.labelSm) },
                            singleLine = true,
                            shape = AppShape.hero
                        )
                    }
                }

                // 2. Select Activity Task / Acknowledgment Type
                Text(
                    text = "2. Select Activity / Reminder Type",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold
                )
                // Activity chips scroll sideways so that long option lists do not squeeze the
                // labels.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Selection is exact string equality with the stored option; an empty options
                    // list shows no chips and the activity stays an empty string.
                    activityOptions.forEach { option ->
                        val selected = activityOf(activityState) == option
                        // Tapping rewrites the title even when no name is set, so it becomes "Wake
                        // up for " with nothing after "for". The effect does not overwrite that,
                        // because it skips blank names.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                setActivity(activityState, option)
                                // Refresh textfield reminder title
                                val prefix = option.substringAfter(" ").trim()
                                setReminderText(reminderTextState, "$prefix for ${targetNameOf(targetNameState)}")
                            },
                            label = {
                                Text(
                                    option,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                    color = WhoCallerThemeStyle.filterChipContent(selected)
                                )
                            },
                            shape = if (WhoCallerThemeStyle.isTron()) TronCutShape(10.dp) else AppShape.chip,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = WhoCallerThemeStyle.filterChipContainer(false),
                                labelColor = WhoCallerThemeStyle.filterChipContent(false),
                                selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected)
                            ),
                            border = WhoCallerThemeStyle.filterChipBorder(selected)
                        )
                    }
                }

                // Name/Reminder Subtask override
                OutlinedTextField(
                    value = reminderTextOf(reminderTextState),
                    onValueChange = { setReminderText(reminderTextState, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Custom Task / Reminder Title", fontSize = AppTokens.Type.labelSm) },
                    singleLine = true,
                    shape = AppShape.hero
                )

                // Optional caregiver note, shown for family alarms only.
                if (!isStaff) {
                    // Shown only for family alarms. In staff mode the note stays blank, so a staff
                    // CALL alarm always takes the default payload branch on save.
                    OutlinedTextField(
                        value = customNoteOf(customNoteState),
                        onValueChange = { setCustomNote(customNoteState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Custom note (optional)", fontSize = AppTokens.Type.labelSm) },
                        placeholder = {
                            Text(
                                "e.g. Here's Alex! You can relax now.",
                                fontSize = AppTokens.Type.micro
                            )
                        },
                        singleLine = false,
                        maxLines = 3,
                        minLines = 2,
                        shape = AppShape.hero
                    )
                }

                // 3. Select Media Type Display Sandbox
                Text(
                    text = "3. Alarm Delivery Method",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold
                )
                // Delivery method selector
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShape.thumbnail)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Option 1: AI Smart Call
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { setMediaChoice(mediaChoiceState, "CALL") },
                        shape = AppShape.chip,
                        color = if (mediaChoiceOf(mediaChoiceState) == "CALL") BlueLight else Color.Transparent
                    ) {
                        // The three Surfaces split the row at equal weight. The chosen one gets a
                        // solid colour and white text, and the others stay transparent.
                        Text(
                            text = "📞 Smart Call",
                            modifier = Modifier.padding(vertical = 8.dp),
                            fontWeight = FontWeight.Bold,
                            fontSize = fluid(11.5.sp),
                            textAlign = TextAlign.Center,
                            color = if (mediaChoiceOf(mediaChoiceState) == "CALL") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Option 2: Clips/Reels/YT
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { setMediaChoice(mediaChoiceState, "MEME_VIDEO") },
                        shape = AppShape.chip,
                        color = if (mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO") Color(0xFFFF6D00) else Color.Transparent
                    ) {
                        // MEME_VIDEO is the only mode that shows the link field. It is also the
                        // only mode whose link reaches storage, the scheduler, the invite and the
                        // save payload.
                        Text(
                            text = "😂 Reel / Video",
                            modifier = Modifier.padding(vertical = 8.dp),
                            fontWeight = FontWeight.Bold,
                            fontSize = fluid(11.5.sp),
                            textAlign = TextAlign.Center,
                            color = if (mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Option 3: Video Action Motions
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { setMediaChoice(mediaChoiceState, "VIDEO_ACTION") },
                        shape = AppShape.chip,
                        color = if (mediaChoiceOf(mediaChoiceState) == "VIDEO_ACTION") VideoActionPurple else Color.Transparent
                    ) {
                        // VIDEO_ACTION is the starting choice. A link typed earlier stays in state
                        // but is sent nowhere while this mode or CALL is selected.
                        Text(
                            text = "📹 Motion Reps",
                            modifier = Modifier.padding(vertical = 8.dp),
                            fontWeight = FontWeight.Bold,
                            fontSize = fluid(11.5.sp),
                            textAlign = TextAlign.Center,
                            color = if (mediaChoiceOf(mediaChoiceState) == "VIDEO_ACTION") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Linkout box if MEME is selected
                if (mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO") {
                    // Hiding the field by switching mode keeps its text, so switching back
                    // restores the earlier link.
                    OutlinedTextField(
                        value = linkTextOf(linkTextState),
                        onValueChange = { setLinkText(linkTextState, it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Paste Trending YouTube / IG Reel / FB URL Link", fontSize = AppTokens.Type.labelSm) },
                        placeholder = { Text("Paste Copied Link here (e.g. https://youtube.com/shorts/...)", fontSize = AppTokens.Type.micro) },
                        trailingIcon = {
                            IconButton(
                                onClick = {
                                    val clip = clipboard.getText()
                                    if (clip != null) {
                                        // Nothing happens when the clipboard has no text;
                                        // otherwise its plain text is searched.
                                        val url = clip.text
                                        val urlPattern = Regex("(https?://[^\\s]+)")
                                        // `find` returns only the first match, so when several
                                        // URLs are copied together only the first is used.
                                        val found = urlPattern.find(url)
                                        if (found != null) {
                                            // Text with words around a URL yields just the URL,
                                            // cut at the first whitespace after it.
                                            setLinkText(linkTextState, found.value.trim())
                                        } else {
                                            // Without a URL the whole clip, trimmed, goes into the
                                            // field, so plain text can become the stored link.
                                            setLinkText(linkTextState, url.trim())
                                        }
                                    }
                                }
                            ) {
                                Icon(Icons.Filled.ContentPaste, contentDescription = "Paste link", tint = VideoActionPurple)
                            }
                        },
                        singleLine = true,
                        shape = AppShape.hero
                    )
                }

                // 4. Scheduler Options (Date/Time and repeater)
                Text(
                    text = "4. Alarm Time & Repeat Schedule",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold
                )
                // Showing Time input clickable card
                OutlinedCard(
                    onClick = {
                        // Launch TimePickerDialog for both staff & family triggers
                        TimePickerDialog(
                            context,
                            { _, selectedHour, selectedMinute ->
                                setHour(hourState, selectedHour)
                                // The picker writes hour and minute only on confirm; the save
                                // button reads them when pressed. The dialog opens at the current
                                // values, and the final `false` selects the 12-hour clock face.
                                setMinute(minuteState, selectedMinute)
                            },
                            hourOf(hourState),
                            minuteOf(minuteState),
                            false
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.card
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(Icons.Filled.Alarm, contentDescription = null, modifier = Modifier.size(20.dp), tint = accent)
                        // The label is rebuilt from the hour and minute state on every
                        // recomposition, so a picked time shows at once.
                        Text(
                            text = "${formatAlarmTime(hourOf(hourState), minuteOf(minuteState))}  ${when (repeatOptionOf(repeatOptionState)) { "WEEKDAYS" -> "Mon-Fri"; "WEEKENDS" -> "weekend"; "ONCE" -> "one-time"; else -> "daily" }} alarm",
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Select Repeat Options
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each pair maps the ID kept in state, which goes to the scheduler and decides
                    // the online branch, to the label shown on its chip.
                    val repeatList = listOf("DAILY" to "Daily", "WEEKDAYS" to "Mon-Fri", "WEEKENDS" to "Weekends", "ONCE" to "Once")
                    repeatList.forEach { (id, label) ->
                        val selected = repeatOptionOf(repeatOptionState) == id
                        // Equal weights make the four chips share the row width evenly instead of
                        // scrolling.
                        FilterChip(
                            selected = selected,
                            onClick = { setRepeatOption(repeatOptionState, id) },
                            label = {
                                Text(
                                    label,
                                    fontSize = AppTokens.Type.micro,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = WhoCallerThemeStyle.filterChipContent(selected)
                                )
                            },
                            modifier = Modifier.weight(1f),
                            shape = if (WhoCallerThemeStyle.isTron()) TronCutShape(10.dp) else AppShape.chip,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = WhoCallerThemeStyle.filterChipContainer(false),
                                labelColor = WhoCallerThemeStyle.filterChipContent(false),
                                selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected)
                            ),
                            border = WhoCallerThemeStyle.filterChipBorder(selected)
                        )
                    }
                }

                // Invite option, shown only when a phone number is set
                if (targetPhoneOf(targetPhoneState).isNotBlank()) {
                    // The card shows only while a phone is set. The checked flag keeps its value
                    // while the card is hidden, and the save path checks the phone again before
                    // sending anything.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShape.card,
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        border = BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                    ) {
                        // The whole row toggles the flag, not just the checkbox; both write the
                        // same state, so they cannot disagree.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { setNotifyChecked(notifyCheckedState, !notifyCheckedOf(notifyCheckedState)) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Checkbox(
                                checked = notifyCheckedOf(notifyCheckedState),
                                onCheckedChange = { setNotifyChecked(notifyCheckedState, it) }
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Send reminder invite to ${targetNameOf(targetNameState)}",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = AppTokens.Type.labelMd
                                )
                                // The phone is shown exactly as typed; normalisation happens only
                                // in the online branch.
                                Text(
                                    text = "Prepares WhatsApp / SMS notification for ${targetPhoneOf(targetPhoneState)}",
                                    fontSize = AppTokens.Type.labelSm,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                // Final big action button
                Button(
                    onClick = {
                        if (targetNameOf(targetNameState).isBlank()) {
                            // Only a blank name blocks saving; a blank phone is allowed and
                            // replaced by fallbacks further down.
                            Toast.makeText(context, "Please select or type your recipient first!", Toast.LENGTH_SHORT).show()
                            // This leaves only the click lambda, so nothing is stored, scheduled
                            // or closed.
                            return@Button
                        }

                        // 1. Build precise millis alarms
                        val cal = Calendar.getInstance()
                        cal.set(Calendar.HOUR_OF_DAY, hourOf(hourState))
                        cal.set(Calendar.MINUTE, minuteOf(minuteState))
                        cal.set(Calendar.SECOND, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        if (cal.timeInMillis < System.currentTimeMillis()) {
                            // The picked time is set on today with seconds zeroed and pushed one
                            // day ahead if it is already past. Example: at 14:30:20, picking 07:00
                            // gives tomorrow 07:00, and picking 14:30 also gives tomorrow, since
                            // 14:30:00 is earlier than now. Picking 18:15 gives today. This `cal`
                            // shadows the outer one.
                            cal.add(Calendar.DAY_OF_YEAR, 1)
                        }

                        // 2. Bundle routing flags & logic chains into single call payload!
                        val title = reminderTextOf(reminderTextState).ifBlank { "Reminder for ${targetNameOf(targetNameState)}" }
                        val hostVal = linkTextOf(linkTextState).trim()
                        val cat = if (isStaff) "Staff" else activityOf(activityState).substringAfter(" ").trim()

                        val hasN8nGateway = !PhotoUploadWorker.N8N_PHOTO_UPLOAD_WEBHOOK.contains("YOUR_N8N_PHOTO_UPLOAD_URL")
                        
                        // CallSchedulerHelper below stores the alarm itself; the database has no
                        // separate invite table to keep a copy in.
                        // Register the alarm with the local call scheduler
                        CallSchedulerHelper.scheduleCall(
                            context = context,
                            phoneNumber = targetPhoneOf(targetPhoneState).ifBlank { "Any" },
                            mediaTypeName = mediaChoiceOf(mediaChoiceState),
                            alarmTimeMillis = cal.timeInMillis,
                            category = cat,
                            memeLink = if (mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO") hostVal else null,
                            reminderText = reminderTextOf(reminderTextState).ifBlank { "Reminder for ${targetNameOf(targetNameState)}" },
                            targetName = targetNameOf(targetNameState),
                            entryCode = targetPhoneOf(targetPhoneState).ifBlank { "0000" },
                            isRecurringDaily = repeatOptionOf(repeatOptionState) == "DAILY",
                            repeatOption = repeatOptionOf(repeatOptionState)
                        )

                        // Online onboarding chain, used for recurring alarms when a gateway is configured.
                        if (!hasN8nGateway || repeatOptionOf(repeatOptionState) == "ONCE") {
                            // This offline path runs when the gateway flag computed above is
                            // false, meaning the worker constant still contains that marker text,
                            // or when the repeat is ONCE. The toast and the close are posted to
                            // the main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch {
                                Toast.makeText(context, "🔒 Standing offline and saved internally for security/privacy.", Toast.LENGTH_SHORT).show()
                                onClose()
                            }
                        } else {
                            // Register online
                            Toast.makeText(context, "🌐 Connecting to Supabase cloud...", Toast.LENGTH_SHORT).show()
                            // The recurring online path does its network work on IO. Every
                            // outcome, success, fallback or exception, ends with `onClose` on the
                            // main thread.
                            CoroutineScope(Dispatchers.IO).launch {
                                // The outer try catches anything the inner retry loop does not,
                                // including failures while building the JSON or the client.
                                try {
                                    // The code is "U" plus the last four digits of the current
                                    // millis; a time ending in ...5678 gives "U5678". Those digits
                                    // repeat every 10,000 ms.
                                    val generatedCode = "U" + System.currentTimeMillis().toString().takeLast(4)
                                    // Spaces become underscores before "Mrs." is replaced, so
                                    // "Mrs. Jane Doe" becomes "Mrs._Jane_Doe" and then
                                    // "Mrs_Jane_Doe".
                                    val sanitizedName = targetNameOf(targetNameState).replace(" ", "_").replace("Mrs.", "Mrs")
                                    // The folder joins the cleaned name and the code, for example
                                    // "Mrs_Jane_Doe_U5678".
                                    val generatedFolder = sanitizedName + "_" + generatedCode
                                    // A blank category becomes "Action"; spaces become underscores
                                    // and the result is lower-cased, so "Wake up" gives
                                    // "wake_up_video.mp4" and staff mode gives "staff_video.mp4".
                                    val videoKey = (cat.ifBlank { "Action" }).replace(" ", "_").lowercase() + "_video.mp4"
                                    
                                    val onboardingJsonObj = JSONObject().apply {
                                        // A blank category falls back to a fixed therapy label;
                                        // staff alarms always send "Staff".
                                        put("activity_type", cat.ifBlank { "Cognitive Therapy Activity" })
                                        // Whitespace is stripped. A number already starting with
                                        // "+" is kept as it is; otherwise only the digits remain
                                        // and "+" is prepended. So "12 34-5" becomes "+12345",
                                        // while "+1-234" keeps its dash.
                                        put("caregiver_phone", targetPhoneOf(targetPhoneState).replace("\\s".toRegex(), "").let { p -> if (p.startsWith("+")) p else "+" + p.replace("[^0-9]".toRegex(), "") })
                                        put("elder_name", targetNameOf(targetNameState))
                                        put("video_s3_key", videoKey)
                                        put("elder_code", generatedCode)
                                        put("folder_name", generatedFolder)
                                    }

                                    // Each connect and read may take up to 45 s. With two attempts
                                    // and their pauses, the worst case before the UI step is
                                    // roughly three minutes.
                                    val client = OkHttpClient.Builder()
                                        .connectTimeout(45, TimeUnit.SECONDS)
                                        .readTimeout(45, TimeUnit.SECONDS)
                                        .build()

                                    // Stays null if both attempts fail. It is written again on the
                                    // main thread for the fallback branch.
                                    var fetchedUrl: String? = null
                                    // At most two attempts. A response that counts as success
                                    // breaks out early; a failure or an unusable answer leads to
                                    // the next try.
                                    for (attempt in 1..2) {
                                        // Network and parsing errors of one attempt are swallowed
                                        // here, so the loop simply moves on to the pause and the
                                        // next attempt.
                                        try {
                                            // The body is rebuilt from the same JSON object on
                                            // every attempt.
                                            val jsonBody = onboardingJsonObj.toString().toRequestBody("application/json".toMediaTypeOrNull())
                                            val reqCreate = Request.Builder()
                                                .url(HeartSyncEngine.N8N_ONBOARDING_WEBHOOK_URL.trim())
                                                .post(jsonBody)
                                                .build()

                                            // `execute` blocks, which is acceptable on the IO
                                            // dispatcher; `use` closes the response even when the
                                            // loop is left early.
                                            client.newCall(reqCreate).execute().use { resp ->
                                                val raw = resp.body?.string() ?: ""
                                                // Only a 2xx status with a non-blank body is parsed;
                                                // anything else counts as a failed attempt.
                                                if (resp.isSuccessful && raw.isNotBlank()) {
                                                    // Parsing is tried both as an object and as an
                                                    // array; whichever form fails simply yields null.
                                                    val jsonObj = try { JSONObject(raw.trim()) } catch (_: Exception) { null }
                                                    val array = try { JSONArray(raw.trim()) } catch (_: Exception) { null }
                                                    // An object response wins; for an array the first
                                                    // element is used, and an empty array gives nothing
                                                    // to read.
                                                    val reply = if (jsonObj != null) jsonObj else if (array != null && array.length() > 0) array.getJSONObject(0) else null
                                                    if (reply != null) {
                                                        // Success means the message contains "Successful",
                                                        // in any case, or the object has a token field.
                                                        val ok = reply.optString("message", "").contains("Successful", ignoreCase = true) || reply.has("token")
                                                        // The explicit onboarding URL is preferred; when it
                                                        // is absent the result is null, not an empty string.
                                                        fetchedUrl = reply.optString("onboarding_url", null)
                                                        if (fetchedUrl.isNullOrBlank()) {
                                                            val token = reply.optString("token", null)
                                                            // Without a URL, a non-blank token is appended to a
                                                            // fixed onboarding base to form one.
                                                            if (!token.isNullOrBlank()) fetchedUrl = "https://onboarding.example/onboarding/$token"
                                                        }
                                                        // A success message with neither URL nor token still
                                                        // ends the loop, and the fallback link below is then
                                                        // used.
                                                        if (ok || !fetchedUrl.isNullOrBlank()) break
                                                    }
                                                }
                                            }
                                        } catch (_: Exception) {}
                                        // The 2 s pause follows every attempt that did not break
                                        // out, including the second, so a total failure waits
                                        // twice.
                                        kotlinx.coroutines.delay(2000)
                                    }

                                    withContext(Dispatchers.Main) {
                                        // `URLEncoder` produces form encoding, which writes spaces
                                        // as "+"; those are turned into "%20", so "Jane Doe"
                                        // becomes "Jane%20Doe".
                                        val targetEnc = java.net.URLEncoder.encode(targetNameOf(targetNameState), "UTF-8").replace("+", "%20")
                                        // The same normalisation as the JSON field, so the chat
                                        // link and the payload carry one number.
                                        val phoneVal = targetPhoneOf(targetPhoneState).replace("\\s".toRegex(), "").let { p -> if (p.startsWith("+")) p else "+" + p.replace("[^0-9]".toRegex(), "") }
                                        
                                        // The branch both shows its toast and yields the status
                                        // text that is kept for the case where the chat link
                                        // cannot be opened.
                                        val statusText = if (!fetchedUrl.isNullOrBlank()) {
                                            Toast.makeText(context, "🚀 Onboarding Link created! WhatsApp prepared.", Toast.LENGTH_LONG).show()
                                            "🌐 Live Cloud registered. Onboarding link sync completed."
                                        } else {
                                            // Fallback if server completely offline
                                            fetchedUrl = "https://onboarding.example/?caretaker=" + targetEnc + "&demo=true"
                                            // When both attempts failed, a demo link is built from
                                            // the encoded name, so the message always carries some
                                            // link.
                                            Toast.makeText(context, "🚀 Sandbox Registration active. WhatsApp prepared.", Toast.LENGTH_LONG).show()
                                            "🌐 Safe sandbox mode active. Dynamic demo registration link set."
                                        }

                                        // Build WhatsApp chat message to open it
                                        val waMessage = "Hi ${targetNameOf(targetNameState)}! 😊 This is your WhoCaller Cognitive Therapy Onboarding. Please open this link to review baseline details and comfirm the Smart Call settings we scheduled for you today! 🧠🥗: " + fetchedUrl
                                        // The greeting embeds the plain name, and the whole
                                        // message is then encoded once. The phone loses its
                                        // "+", so "+12345" gives "12345".
                                        val waUrl = "https://wa.me/" + phoneVal.replace("+", "") + "?text=" + java.net.URLEncoder.encode(waMessage, "UTF-8")

                                        try {
                                            val waIntent = Intent(Intent.ACTION_VIEW).apply {
                                                data = Uri.parse(waUrl)
                                                // `NEW_TASK` lets `startActivity` work when
                                                // `context` is not an Activity.
                                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            }
                                            context.startActivity(waIntent)
                                        } catch (_: Exception) {
                                            // If opening the link fails, for example because no
                                            // app handles it, the status text is shown instead.
                                            Toast.makeText(context, statusText, Toast.LENGTH_LONG).show()
                                        }

                                        // The dialog closes after either outcome of the chat
                                        // launch.
                                        onClose()
                                    }
                                } catch (e: Exception) {
                                    // Any exception from the onboarding chain lands here. The
                                    // locally scheduled alarm stays in place, and the dialog still
                                    // closes on the main thread.
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(context, "🔒 Recurring alarm saved safely locally! Internet gateway skipped.", Toast.LENGTH_SHORT).show()
                                        onClose()
                                    }
                                }
                            }
                        }

                        // Send invite if selected
                        if (notifyCheckedOf(notifyCheckedState) && targetPhoneOf(targetPhoneState).isNotBlank()) {
                            // The invite always carries this fixed code, whatever phone was
                            // entered.
                            val codeToUse = "0000"
                            // The invite is sent synchronously on the click, independent of the
                            // online chain. Its time is not padded on the hour, so 7 h and 5 min
                            // goes out as "7:05", while the stored row has "07:05".
                            NotificationHelper.sendAppInvite(
                                context = context,
                                targetName = targetNameOf(targetNameState),
                                targetPhone = targetPhoneOf(targetPhoneState),
                                channelType = if (mediaChoiceOf(mediaChoiceState) == "WHATSAPP") "WHATSAPP" else "SMS",
                                category = cat,
                                memeLink = if (mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO") hostVal else null,
                                reminderText = reminderTextOf(reminderTextState).ifBlank { "Reminder for ${targetNameOf(targetNameState)}" },
                                reminderTime = "${hourOf(hourState)}:${minuteOf(minuteState).toString().padStart(2, '0')}",
                                enteringCode = codeToUse
                            )
                        }

                        onSave(cal.timeInMillis, reminderTextOf(reminderTextState).ifBlank { "Reminder scheduled" },
                            // CALL mode with a non-blank note sends the trimmed note as the
                            // whole callTarget. Otherwise the payload is
                            // name|category|brand|link for MEME_VIDEO and
                            // name|category|brand|ConnectorHost for the rest.
                            when {
                                // `onSave` runs right after the scheduling call and the optional
                                // invite, before any network result, and gets the title or
                                // "Reminder scheduled". Branches are checked in order, so CALL
                                // with a non-blank note wins. The brand is the fixed
                                // default, as members carry none.
                                mediaChoiceOf(mediaChoiceState) == "CALL" &&
                                    customNoteOf(customNoteState).isNotBlank() ->
                                    customNoteOf(customNoteState).trim()
                                // Example: name "Dad", category "Wake up", no `initialMember` and
                                // link L gives "Dad|Wake up|WhoCaller Plus|L". The link is sent
                                // untrimmed here, unlike the trimmed value given to the scheduler.
                                mediaChoiceOf(mediaChoiceState) == "MEME_VIDEO" ->
                                    "${targetNameOf(targetNameState)}|${cat}|WhoCaller Plus|${linkTextOf(linkTextState)}"
                                else -> "${targetNameOf(targetNameState)}|${cat}|WhoCaller Plus|ConnectorHost"
                            }
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = AppShape.button,
                    colors = ButtonDefaults.buttonColors(containerColor = accent)
                ) {
                    TronIcon(Icons.Filled.AlarmAdd, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    // The label names the chosen recipient, so it also shows, before tapping, who
                    // will get the alarm.
                    Text(
                        text = if (targetNameOf(targetNameState).isBlank()) "Set the alarm" else "Set Alarm for ${targetNameOf(targetNameState)}",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * These accessors only read or write `value`. A write notifies every composable that read the
 * state, which triggers recomposition; these helpers are the only route the dialog uses to reach
 * its state.
 */
private fun targetNameOf(state: MutableState<String>): String = state.value

/**
 * Used by member rows, staff chips and the typed name field alike, so each of them also
 * re-triggers the title effect.
 */
private fun setTargetName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun targetPhoneOf(state: MutableState<String>): String = state.value

private fun setTargetPhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setActivity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun reminderTextOf(state: MutableState<String>): String = state.value

/**
 * Written by recipient and activity choices as well as by typing, so the most recent writer wins.
 */
private fun setReminderText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCustomNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun repeatOptionOf(state: MutableState<String>): String = state.value

private fun setRepeatOption(state: MutableState<String>, value: String) {
    state.value = value
}

private fun mediaChoiceOf(state: MutableState<String>): String = state.value

private fun setMediaChoice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun linkTextOf(state: MutableState<String>): String = state.value

private fun setLinkText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun notifyCheckedOf(state: MutableState<Boolean>): Boolean = state.value

private fun setNotifyChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The hour is an int state holding 0 to 23 as the picker and the seed supply it, so the Calendar
 * set in the save step takes it unchanged.
 */
private fun hourOf(state: MutableIntState): Int = state.intValue

/**
 * Called only from the picker's confirm callback.
 */
private fun setHour(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun minuteOf(state: MutableIntState): Int = state.intValue

/**
 * Only the picker's callback writes the minute; the seed comes from the remember block.
 */
private fun setMinute(state: MutableIntState, value: Int) {
    state.intValue = value
}


/*
 * A dialog that collects the settings for a call alarm, checks them when the user taps send, and
 * turns them into a CallAlarmEntity. Every field lives in remembered Compose state, so values
 * survive recomposition but reset when the dialog leaves composition. Tapping a member chip or an
 * instruction chip rewrites the title from the current instruction and member. On send, the dialog
 * validates the input, builds the entity, shows a message and dismisses itself. It then inserts
 * the entity on the application scope and calls onAlarmSent only after that insert has returned.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@JvmName("MemberAlarmScheduleDialogForCircle")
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
    var memberName by remember { mutableStateOf(familyCircle.firstOrNull()?.memberName ?: "") }
    var callNumber by remember { mutableStateOf(contactNumber) }
    // An instruction is preselected, but the title stays blank until a chip is tapped or text is
    // typed, so an untouched dialog fails the title check.
    var callInstruction by remember { mutableStateOf(instructionsOptions.first()) }
    var title by remember { mutableStateOf("") }
    // This is seeded from the first member; tapping a member chip sets it to that member's phone,
    // along with memberName and the title.
    var memberPhone by remember { mutableStateOf(familyCircle.firstOrNull()?.memberPhone ?: "") }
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
    val selectedMember = familyCircle.firstOrNull { it.memberName == memberName }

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
                        val name = member.memberName
                        val selected = memberName == name
                        FilterChip(
                            selected = selected,
                            onClick = {
                                memberName = name
                                memberPhone = member.memberPhone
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
                                targetPhone = (if (isFamilyRemote) memberPhone else callNumber).trim(),
                                hour = alarmHour,
                                minute = alarmMinute,
                                priority = if (sound == "URGENT_RING") "URGENT" else "NORMAL",
                                isEnabled = true,
                                alarmType = if (isFamilyRemote) "FAMILY_REMOTE" else if (isStaffCall) "STAFF_ASSIGNED" else selectedAlarmType,
                                taskNotes = note.trim(),
                                createdAt = System.currentTimeMillis(),
                                targetType = if (isFamilyRemote) "FAMILY_MEMBER" else if (isStaffCall) "STAFF_MEMBER" else "SELF",
                                targetRecipientName = memberName.trim(),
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
                                database.callAlarmDao().insertAlarm(entity)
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

/**
 * The sheet of the first MemberAlarmScheduleDialog: who gets the alarm (a family circle member or
 * a typed staff name and phone), the activity, the title, how it rings (call, reel, camera
 * action), an optional note or reel link, the time, the repeat, and whether to tell them by
 * WhatsApp or SMS. Picking a person or an activity rewrites the title as "<activity after its first
 * space> for <name>". Save closes the sheet and hands the alarm to saveMemberAlarm; a family alarm
 * is then sent to the member's phone, where it rings.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun MemberAlarmScheduleDialogContent(
    isStaff: Boolean,
    members: List<ParentalMember>,
    alarmTitle: MutableState<String>,
    selectedTime: MutableState<String>,
    videoNoteMessage: MutableState<String>,
    context: Context,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState,
    linkedMember: ParentalMember?,
    targetActionType: MutableState<String>,
    customMemberName: MutableState<String>,
    customMemberPhone: MutableState<String>,
    selectedRepeat: MutableState<String>,
    onDismiss: () -> Unit,
    database: WhoCallerDatabase,
    canSave: MutableState<Boolean>,
    onSave: ((CallAlarmEntity) -> Unit)?,
    accentColor: Color,
    professionalRoles: List<String>,
    selectedAlarmType: MutableState<String>,
    onComplete: (() -> Unit)?,
    alarmOptions: List<String>,
    clipboardManager: androidx.compose.ui.platform.ClipboardManager
) {
    val pieces = MemberAlarmScheduleDialogLambdas
    val notifyMember = rememberSaveable { mutableStateOf(true) }
    val reelLink = rememberSaveable { mutableStateOf("") }
    fun retitle() {
        val activity = selectedAlarmType.value.substringAfter(" ").trim()
        alarmTitle.value = "$activity for ${customMemberName.value.ifBlank { if (isStaff) "Staff Member" else "them" }}"
    }

    Surface(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        shape = AppShape.sheet,
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.heightIn(max = 680.dp).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (isStaff) Icons.Default.WorkOutline else Icons.Default.FamilyRestroom, contentDescription = null, tint = accentColor)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (isStaff) "Staff Alarm" else "Family Member Alarm",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = AppTokens.Type.titleLg
                )
                IconButton(onClick = onDismiss, content = pieces.closeIcon)
            }

            if (isStaff) {
                androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    professionalRoles.forEach { role ->
                        FilterChip(
                            selected = customMemberName.value.endsWith("($role)"),
                            onClick = {
                                customMemberName.value = "${customMemberName.value.substringBefore(" (").ifBlank { "Staff Member" }} ($role)"
                                retitle()
                            },
                            label = { Text(role, fontSize = AppTokens.Type.labelSm) }
                        )
                    }
                }
                OutlinedTextField(
                    value = customMemberName.value,
                    onValueChange = { customMemberName.value = it; retitle() },
                    label = pieces.staffNameLabel,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            } else if (members.isEmpty()) {
                Text("No one is in your family circle yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm)
            } else {
                androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    members.forEach { member ->
                        FilterChip(
                            selected = customMemberPhone.value == member.memberPhone,
                            onClick = {
                                customMemberName.value = member.memberName
                                customMemberPhone.value = member.memberPhone
                                canSave.value = member.memberPhone.isNotBlank()
                                retitle()
                            },
                            label = { Text(member.memberName, fontSize = AppTokens.Type.labelSm) }
                        )
                    }
                }
            }
            OutlinedTextField(
                value = customMemberPhone.value,
                onValueChange = { customMemberPhone.value = it; canSave.value = it.isNotBlank() },
                label = pieces.phoneNumberLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            if (linkedMember != null) {
                Text("✓ ${linkedMember.memberName} is in your family circle", color = accentColor, fontSize = AppTokens.Type.labelSm)
            }

            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                alarmOptions.forEach { option ->
                    FilterChip(
                        selected = selectedAlarmType.value == option,
                        onClick = { selectedAlarmType.value = option; retitle() },
                        label = { Text(option, fontSize = AppTokens.Type.labelSm) }
                    )
                }
            }
            OutlinedTextField(
                value = alarmTitle.value,
                onValueChange = { alarmTitle.value = it },
                label = pieces.activityTitleLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("CALL" to "📞 Call", "MEME_VIDEO" to "🎬 Reel", "VIDEO_ACTION" to "📹 Action").forEach { (key, label) ->
                    FilterChip(
                        selected = targetActionType.value == key,
                        onClick = { targetActionType.value = key },
                        label = { Text(label, fontSize = AppTokens.Type.labelSm) }
                    )
                }
            }
            if (targetActionType.value == "MEME_VIDEO") {
                OutlinedTextField(
                    value = reelLink.value,
                    onValueChange = { reelLink.value = it },
                    label = pieces.reelUrlLabel,
                    placeholder = pieces.reelUrlPlaceholder,
                    trailingIcon = {
                        IconButton(
                            onClick = { clipboardManager.getText()?.text?.trim()?.let { reelLink.value = it } },
                            content = pieces.pasteIcon
                        )
                    },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            OutlinedTextField(
                value = videoNoteMessage.value,
                onValueChange = { videoNoteMessage.value = it },
                label = pieces.alarmPurposeLabel,
                placeholder = pieces.medicineHintLabel,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedCard(
                onClick = {
                    TimePickerDialog(context, { _, hour, minute ->
                        selectedHour.intValue = hour
                        selectedMinute.intValue = minute
                        selectedTime.value = formatAlarmTime(hour, minute)
                    }, selectedHour.intValue, selectedMinute.intValue, false).show()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AccessTime, contentDescription = null, tint = accentColor)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        selectedTime.value.ifBlank { formatAlarmTime(selectedHour.intValue, selectedMinute.intValue) },
                        fontWeight = FontWeight.Bold,
                        fontSize = AppTokens.Type.titleLg,
                        color = accentColor
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("DAILY", "WEEKDAYS", "WEEKENDS", "ONCE").forEach { repeat ->
                    FilterChip(
                        selected = selectedRepeat.value == repeat,
                        onClick = { selectedRepeat.value = repeat },
                        label = { Text(repeat.lowercase().replaceFirstChar { it.uppercase() }, fontSize = AppTokens.Type.labelSm) }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = notifyMember.value, onCheckedChange = { notifyMember.value = it })
                Text("Tell them on WhatsApp / SMS", fontSize = AppTokens.Type.labelMd)
            }

            Button(
                enabled = canSave.value && alarmTitle.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val isFamilyTarget = !isStaff
                    val newAlarm = CallAlarmEntity(
                        title = alarmTitle.value.trim(),
                        contactName = customMemberName.value.trim(),
                        targetPhone = customMemberPhone.value.trim(),
                        hour = selectedHour.intValue,
                        minute = selectedMinute.intValue,
                        repeatType = selectedRepeat.value,
                        alarmType = when (targetActionType.value) {
                            "MEME_VIDEO", "VIDEO_ACTION" -> targetActionType.value
                            else -> if (isStaff) "STAFF_ASSIGNED" else "FAMILY_REMOTE"
                        },
                        referenceVideoPath = if (targetActionType.value == "MEME_VIDEO") reelLink.value.trim() else "",
                        targetType = if (isStaff) "STAFF_MEMBER" else "FAMILY_MEMBER",
                        targetRecipientName = customMemberName.value.trim(),
                        taskNotes = videoNoteMessage.value.trim()
                    )
                    TronConsoleNotifier.notify(
                        context,
                        "Setting \"${newAlarm.title}\" for ${newAlarm.targetRecipientName.ifBlank { "them" }} at ${formatAlarmTime(newAlarm.hour, newAlarm.minute)}"
                    )
                    onDismiss()
                    WhoCallerDatabase.applicationScope.launch {
                        saveMemberAlarm(
                            newAlarm, isStaff, context, database, isFamilyTarget, customMemberName,
                            { saved ->
                                if (isFamilyTarget) {
                                    dispatchFamilyAlarmToMember(context, WhoCallerDatabase.applicationScope, saved, saved.targetRecipientName, saved.targetPhone)
                                }
                                onSave?.invoke(saved)
                                onComplete?.invoke()
                            },
                            notifyMember, customMemberPhone, alarmTitle, selectedHour, selectedMinute, selectedRepeat
                        )
                    }
                }
            ) {
                Icon(Icons.Default.AlarmAdd, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Set Alarm", fontWeight = FontWeight.Bold)
            }
        }
    }
}
