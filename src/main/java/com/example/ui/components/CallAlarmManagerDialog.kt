/*
 * Formats alarm times for display and sends one stored alarm to one family member's phone. Sending
 * runs in the caller's coroutine scope. It reads the parental session once for the group code and
 * sender name, works out the next ring instant, and calls ParentalSyncService.sendFamilyAlarm. The
 * returned Result, or any thrown exception, becomes a console notice. Nothing is returned to the
 * caller.
 */
package com.example.ui.components

import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhoneCallback
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.data.api.ParentalSyncService
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.StaffDeviceEntity
import com.example.data.repository.ParentalPreferencesRepository
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.GreenLight
import com.example.ui.theme.PinkLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.VideoActionPurple
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.AmberLight
import com.example.ui.theme.BlueLight
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid
import com.example.ui.theme.PinkLight
import com.example.ui.theme.VideoActionPurple
import com.example.ui.theme.GreenLight
import com.example.ui.theme.BusinessTeal
import com.example.util.AlarmSaveState
import com.example.util.FeatureUsageTracker
import com.example.util.OneShotAction
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlin.Pair
import kotlin.text.startsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun formatAlarmTime(hour: Int, minute: Int): String {
    // Maps 24-hour to 12-hour form: hour 0 gives "12:.. AM", 12 gives "12:.. PM", and 13 with
    // minute 5 gives "01:05 PM".
    val h = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
    val amPm = if (hour < 12) "AM" else "PM"
    return String.format(Locale.US, "%02d:%02d %s", h, minute, amPm)
}

/** Next wall-clock instant for this alarm, rolling over to tomorrow if today's time has passed. */
private fun nextFamilyAlarmMomentMs(hour: Int, minute: Int): Long {
    // Starts from the current date in the default time zone. Out-of-range inputs are clamped, so
    // hour 25 becomes 23.
    val candidate = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
        set(Calendar.MINUTE, minute.coerceIn(0, 59))
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    // With "<=", a time equal to now also rolls over. At 14:30:20 a 14:30 alarm has seconds
    // zeroed, so it is already past and moves to tomorrow.
    if (candidate.timeInMillis <= System.currentTimeMillis()) {
        // Adding to DAY_OF_YEAR lets Calendar carry across month and year ends.
        candidate.add(Calendar.DAY_OF_YEAR, 1)
    }
    return candidate.timeInMillis
}

/**
 * Sends one alarm to one family member's phone through ParentalSyncService and
 * reports the outcome via TronConsoleNotifier. Does nothing if the member has no
 * phone number.
 */
internal fun dispatchFamilyAlarmToMember(
    context: Context,
    scope: CoroutineScope,
    alarm: CallAlarmEntity,
    memberName: String,
    memberPhone: String
) {
    if (memberPhone.isBlank()) return
    scope.launch {
        try {
            // first() takes a single snapshot of the session rather than following later changes.
            val session = ParentalPreferencesRepository(context).parentalSession.first()
            val groupCode = session.groupCode
            if (groupCode.isBlank()) {
                TronConsoleNotifier.notify(
                    context,
                    "We could not find your family circle, so that alarm was not sent."
                )
                return@launch
            }
            // These fallbacks only shape messages and the default body. The service still receives
            // memberName as given.
            val recipientName = memberName.ifBlank { "your family member" }
            val senderName = session.parentName.ifBlank { "Your family" }
            val result = ParentalSyncService.sendFamilyAlarm(
                groupCode = groupCode,
                recipientPhone = memberPhone,
                recipientName = memberName,
                alarmId = "family-alarm-${alarm.id}",
                title = alarm.title,
                body = alarm.taskNotes.ifBlank { "A family alarm from $senderName" },
                hour = alarm.hour,
                minute = alarm.minute,
                repeatType = alarm.repeatType,
                firstTriggerMs = nextFamilyAlarmMomentMs(alarm.hour, alarm.minute),
                fromName = senderName
            )
            if (result.isSuccess) {
                TronConsoleNotifier.notify(
                    context,
                    "\"${alarm.title}\" was sent to $recipientName's phone. It will ring there."
                )
            }
            // A failed Result is reported here with the error's own message when it has one.
            // Exceptions thrown outside the Result go to the catch below.
            result.exceptionOrNull()?.let { error ->
                TronConsoleNotifier.notify(
                    context,
                    "We could not send \"${alarm.title}\" to $recipientName. " +
                        (error.message ?: "Please try again shortly.")
                )
            }
        } catch (e: Exception) {
            SafeLog.w("CallAlarmManagerDialog", "The family alarm could not be sent: ${e.message}")
            TronConsoleNotifier.notify(
                context,
                "We could not send that alarm to your family just now. Please try again shortly."
            )
        }
    }
}


/*
 * Shows the user's alarms from Room in a full-width dialog, one tab at a time, and meters a paid
 * feature for whichever tab is open. The alarm flow is collected as state, merged with optimistic
 * pending saves, sorted by time of day and filtered by tab before it reaches
 * CallAlarmManagerDialogContent. Shared MutableState holders (tab, editor, saving, pending, busy)
 * are passed down so the content, the editor and the save handler all write to the state read
 * here. Clocks are tracked in openedClocks: a tab change closes the old feature's clock before
 * opening or asking consent for the new one, and disposal closes whatever is left.
 */
/**
 * The parameters only pick the starting tab. A non-blank targetName or reelUrl (a reel link shared
 * into the app) also opens the editor at once with a prefilled 07:30 daily meme video alarm, its
 * link field holding reelUrl.
 */
@Composable
fun CallAlarmManagerDialog(
    category: String = "All",
    targetName: String? = null,
    isSelf: Boolean = false,
    isStaff: Boolean = false,
    reelUrl: String? = null,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the database handle is fetched once for the dialog's lifetime
    // even though context and scope are read on every recomposition.
    val db = remember { com.example.data.db.WhoCallerDatabase.getDatabase(context, scope) }
    // Starts as an empty list until the DAO flow first emits, so the first frames render no rows.
    val alarms by db.callAlarmDao().getAllAlarms().collectAsState(initial = emptyList())
    val familyMembersState = remember { mutableStateOf<List<FamilyMemberEntity>>(emptyList()) }
    var familyMembers by familyMembersState
    // Optimistic state: alarms added or toggled locally, rendered until Room
    // confirms them.
    val pendingAlarmsState = remember {
        mutableStateOf<List<AlarmSaveState.Pending<CallAlarmEntity>>>(emptyList())
    }
    var pendingAlarms by pendingAlarmsState
    // Long value shared by the dialog content and the save handler.
    val changeSeqState = remember { mutableStateOf(0L) }
    // Busy flag shared by the edit dialog and the save handler.
    val isBusyState = remember { mutableStateOf(false) }
    val isBusy by isBusyState
    
    // Refined, highly precise tab selection logic separating MEME_VIDEO from VIDEO_ACTION
    val isMemeVideo = category.contains("MEME", ignoreCase = true) || !targetName.isNullOrBlank()
    val isVideoAction = !isMemeVideo && category.contains("VIDEO", ignoreCase = true)
    val isFamily = !isStaff && !isSelf && category.contains("FAMILY", ignoreCase = true)
    val isStaffTab = isStaff || category.contains("STAFF", ignoreCase = true)
    // True whenever none of the staff or family flags apply, so the defaults (category "All") give
    // isSelfSafe true.
    val isSelfSafe = isSelf || (!isStaff && !isFamily && !isStaffTab)
    val showFilter = category != "All" && category.isNotBlank()

    // Branch order sets priority: staff beats family, family beats meme, and meme beats video. So
    // "FAMILY_VIDEO" opens on FAMILY and "STAFF_MEME" opens on STAFF.
    val defaultTabMode = when {
        isStaffTab -> "STAFF"
        isFamily -> "FAMILY"
        isMemeVideo -> "MEME_VIDEO"
        isVideoAction -> "VIDEO_ACTION"
        else -> "CALL"
    }

    // Keyed on the four inputs, so new arguments reset the tab to the new default. A tab the user
    // picked lasts only while those inputs stay the same.
    val tabModeState = remember(category, targetName, isSelf, isStaff) { mutableStateOf(defaultTabMode) }
    var tabMode by tabModeState
    // Tab whose feature the user is currently being metered for. Tracked so a
    // tab change can close the previous session's clock instead of leaking it.
    var meteredTabMode by remember { mutableStateOf<String?>(null) }
    // While non-null, the consent dialog shows and auto-dismiss is held off.
    var pendingConsent by remember { mutableStateOf<Pair<String, String>?>(null) } // (FeatureName, Title)
    
    // State to trigger the Add/Edit panel. Initialized with pre-filled meme reel wake-up alarm if targetName is provided.
    val initEntity = if (!targetName.isNullOrBlank() || !reelUrl.isNullOrBlank()) {
        CallAlarmEntity(
            title = "Reel Wake-up Alarm 😂",
            hour = 7,
            minute = 30,
            repeatType = "DAILY",
            alarmType = "MEME_VIDEO",
            referenceVideoPath = reelUrl.orEmpty(),
            targetRecipientName = targetName.orEmpty()
        )
    } else null
    
    // Keyed on targetName and reelUrl only, so a new target or link restores the prefilled entity
    // while a category change leaves the editor as it is.
    val editingAlarmState = remember(targetName, reelUrl) { mutableStateOf<CallAlarmEntity?>(initEntity) }
    var editingAlarm by editingAlarmState
    val isSavingState = remember { mutableStateOf(false) }
    val isSaving by isSavingState
    val hasInteractedState = remember { mutableStateOf(false) }
    val hasInteracted by hasInteractedState
    val alarmListState = rememberLazyListState()

    // Clocks this session actually started.
    val openedClocks = remember { mutableSetOf<String>() }

    LaunchedEffect(Unit) {
        // Read family members once on the IO dispatcher.
        try {
            // On failure the list stays empty and the error is only logged, so the rest of the
            // dialog still works.
            familyMembers = withContext(Dispatchers.IO) { db.parentalDao().getAllFamilyMembersList() }
        } catch (e: Exception) {
            com.example.util.SafeLog.w("CallAlarmManagerDialog", "The family list could not be read: ${e.message}")
        }
    }

    // Close the clocks this session still holds when the dialog leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Iterates over a copy, because openedClocks itself is handed to closeClock and may
            // change during the loop.
            openedClocks.toList().forEach { closeClock(openedClocks, context, it) }
        }
    }

    // Pay-As-You-Go Dynamic Consent Prompt & Clocking Link handler
    LaunchedEffect(tabMode) {
        // Restarts on every tab change; on the first run previousFeature is null, so nothing is
        // closed. CALL to VIDEO_ACTION closes SMART_CALL_INTERVENTION and then opens or asks
        // consent for VIDEO_ACTION_ALARM. STAFF to FAMILY maps both to the same tag, so no clock
        // is closed and openClock is called again for that tag.
        val featureName = tabFeatureTag(tabMode)
        val title = tabFeatureTitle(tabMode)
        val previousFeature = meteredTabMode?.let { tabFeatureTag(it) }
        meteredTabMode = tabMode

        // Switching tabs while metered ends the previous feature's clock first,
        // so the two clocks do not run together.
        if (previousFeature != null && previousFeature != featureName) {
            closeClock(openedClocks, context, previousFeature)
        }

        // Without stored consent no clock opens here; the consent dialog's confirm opens it
        // instead.
        if (!FeatureUsageTracker.hasUserConsented(context, featureName)) {
            pendingConsent = Pair(featureName, title)
        } else {
            openClock(context, openedClocks, featureName, "$title Active Session")
        }
    }

    LaunchedEffect(alarmListState) {
        snapshotFlow { alarmListState.firstVisibleItemIndex }
            .collect(HasInteractedCollector(hasInteractedState))
    }

    // Auto-dismiss is armed only while there has been no interaction, no editor is open and no
    // consent prompt is showing. The returned callback serves as both the dialog's dismiss request
    // and the content's dismiss action.
    val dismiss = rememberAutoDismissSignal(
        !hasInteracted && editingAlarm == null && pendingConsent == null,
        2000L,
        onDismiss
    )
    val isCall = tabMode == "CALL"

    // Recomputed only when the Room rows or the pending list change. Rows are ordered by minute of
    // day, so 7:30 (450) sorts before 8:05 (485), and sortedBy keeps ties in their merged order.
    val visibleAlarms = remember(alarms, pendingAlarms) {
        AlarmSaveState.visible(alarms, pendingAlarms, { it.id }, { it.createdAt })
            .sortedBy { it.hour * 60 + it.minute }
    }

    // Drop pending entries once Room has settled them.
    LaunchedEffect(alarms) {
        // Writes only when the count changed, so a Room emission that settles nothing leaves the
        // pending state untouched.
        val settled = AlarmSaveState.settled(alarms, pendingAlarms, { it.id }, { it.createdAt })
        if (settled.size != pendingAlarms.size) {
            pendingAlarms = settled
        }
    }

    // CALL needs both alarmType CALL and targetType SELF, so a CALL alarm aimed at a FAMILY_MEMBER
    // shows only under FAMILY. The legacy "MEME" type shares the meme tab, and any unlisted tab
    // falls through to VIDEO_ACTION.
    val filteredAlarms = remember(visibleAlarms, tabMode) {
        visibleAlarms.filter { alarm ->
            when (tabMode) {
                "MEME_VIDEO", "MEME" -> alarm.alarmType == "MEME_VIDEO" || alarm.alarmType == "MEME"
                "CALL" -> alarm.alarmType == "CALL" && alarm.targetType == "SELF"
                "STAFF" -> alarm.targetType == "STAFF_MEMBER" || alarm.alarmType == "STAFF_ASSIGNED"
                "FAMILY" -> alarm.targetType == "FAMILY_MEMBER" || alarm.alarmType == "FAMILY_REMOTE"
                else -> alarm.alarmType == "VIDEO_ACTION"
            }
        }
    }

    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Arguments are positional, so their order must match the content's parameters. Passing
        // the state holders lets a tab change made inside the content restart the metering effect
        // above.
        CallAlarmManagerDialogContent(
            showFilter,
            filteredAlarms,
            alarmListState,
            context,
            db,
            editingAlarmState,
            dismiss,
            tabModeState,
            isSelfSafe,
            isCall,
            isFamily,
            isStaffTab,
            hasInteractedState,
            isSavingState,
            familyMembersState,
            changeSeqState,
            pendingAlarmsState
        )
    }

    // The editor is shown whenever editingAlarm is non-null and closing it clears the field. The
    // save handler receives every shared holder plus openedClocks, so it can update busy,
    // sequence, pending and editor state together.
    editingAlarm?.let { entity ->
        AddOrEditSmartAlarmDialog(
            initialAlarm = entity,
            isEditing = entity.id != 0L,
            onDismiss = { editingAlarm = null },
            onSave = { alarm ->
                onAlarmSaved(context, isBusyState, changeSeqState, pendingAlarmsState, editingAlarmState, scope, db, openedClocks, alarm)
            }
        )
    }

    pendingConsent?.let { (featureName, title) ->
        val meta = FeatureUsageTracker.getMetadata(featureName)
        // A positive rate shows as "₹<rate> / min"; a zero or negative rate falls back to
        // OneShotAction's short price text.
        val priceLabel = FeatureUsageTracker.getRate(featureName).let {
            if (it > 0) "₹${FeatureUsageTracker.formatRate(it)} / min" else OneShotAction.shortPrice(featureName)
        }
        val desc = "You are activating $title. This feature uses real-time hardware compute metering."
        
        // Confirm stores consent, opens the clock and then moves to the feature's tab.
        // SMART_CALL_INTERVENTION maps to CALL, but confirming on STAFF or FAMILY keeps that tab,
        // since those tabs share the call tag and their chips may be hidden. Confirming on
        // VIDEO_ACTION leaves the tab unchanged, so the effect does not rerun.
        PayAsYouGoConsentDialog(
            featureTitle = title,
            rateText = priceLabel,
            description = desc,
            onConfirm = {
                FeatureUsageTracker.setUserConsent(context, featureName, true)
                openClock(context, openedClocks, featureName, "$title Consented & Active")
                when (featureName) {
                    "VIDEO_ACTION_ALARM" -> tabMode = "VIDEO_ACTION"
                    "MEME_VIDEO_ALARM" -> tabMode = "MEME_VIDEO"
                    else -> if (tabMode != "STAFF" && tabMode != "FAMILY") tabMode = "CALL"
                }
                pendingConsent = null
                TronConsoleNotifier.notify(context, "✅ $title is switched on")
            },
            onDismiss = { pendingConsent = null }
        )
    }
}

/**
 * STAFF, FAMILY and any unknown tab share the call tag, so switching among them never closes a
 * clock.
 */
private fun tabFeatureTag(tab: String): String = when (tab) {
    "VIDEO_ACTION" -> "VIDEO_ACTION_ALARM"
    "MEME_VIDEO" -> "MEME_VIDEO_ALARM"
    else -> "SMART_CALL_INTERVENTION" // CALL, STAFF, FAMILY
}

/**
 * Mirrors tabFeatureTag branch for branch, so each tag always pairs with the same title.
 */
private fun tabFeatureTitle(tab: String): String = when (tab) {
    "VIDEO_ACTION" -> "Clock #3 · Video Alarm"
    "MEME_VIDEO" -> "Clock #2 · Meme Video Alarm"
    else -> "Clock #1 · Audio Call Alarm"
}

/*
 * Holds helpers for an alarm-editing dialog that work on state holders owned by the caller: a
 * native time picker writes the chosen hour and minute, a row composable reads them back to show
 * the time, and contact helpers fill name, key and phone from a family member or staff device.
 * Every helper writes through the same MutableState objects the caller passes in, so the caller's
 * UI recomposes when they change. The colour shown depends on which mode flag is set.
 */
// Opens the native Android time picker to select an alarm time.
fun showTimePicker(
    context: Context,
    pickedFromContact: MutableState<Boolean>,
    selectedHour: MutableIntState,
    selectedMinute: MutableIntState
) {
    // The contact flag is set when the picker opens, before any time is chosen, so it stays set
    // even if the dialog is dismissed without a choice.
    pickedFromContact.value = true
    // The picker starts at the current hour and minute, uses a 12-hour view because of the final
    // false, and calls the listener only when the user confirms a time.
    TimePickerDialog(
        context,
        { _, hour, minute ->
            selectedHour.intValue = hour
            selectedMinute.intValue = minute
        },
        selectedHour.intValue,
        selectedMinute.intValue,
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
            val formattedTime = formatAlarmTime(selectedHour.intValue, selectedMinute.intValue)
            val headingSize = AppTokens.Type.titleLg
            // Modes are checked in a fixed order (home, green group, routine plan, record) and the
            // first true flag wins. If both green group and record are true, the text is
            // GreenLight, and with no flag set it falls back to BlueLight.
            Text(
                text = formattedTime,
                color = if (isHomeScreenMode) PinkLight else if (isGreenGroupMode) GreenLight else if (isRoutinePlanMode) Color(0xFFFF6D00) else if (isRecordMode) VideoActionPurple else BlueLight,
                fontSize = headingSize,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // The icon tint repeats the text's colour chain, so any change to the mode order or
        // colours must be made in both places to keep them matching.
        TronIcon(
            icon = Icons.Default.AccessTime,
            contentDescription = "Time",
            tint = if (isHomeScreenMode) PinkLight else if (isGreenGroupMode) GreenLight else if (isRoutinePlanMode) Color(0xFFFF6D00) else if (isRecordMode) VideoActionPurple else BlueLight
        )
    }
}

// Stores the typed title text.
fun onTitleChanged(it: String, selectedAlarmLabel: MutableState<String>) {
    selectedAlarmLabel.value = it
}

// Stores the typed note text.
fun onNoteChanged(it: String, selectedVisitNote: MutableState<String>) {
    selectedVisitNote.value = it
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
    pickedFromContact.value = true
    displayName.value = member.memberName
    // Member keys join the group code and id with an underscore, so group code G1 with id 7 gives
    // G1_7.
    key.value = "${member.groupCode}_${member.id}"
    phone.value = member.memberPhone
    // A label that names someone else's wake-up alarm is replaced when a new member is picked. A
    // custom label without Wake-up, such as Dentist, is kept.
    if (selectedAlarmLabel.value.isBlank() || selectedAlarmLabel.value.contains("Wake-up") || selectedAlarmLabel.value == "Child Morning Wake-up") {
        selectedAlarmLabel.value = "${member.memberName} Wake-up Alarm"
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
    pickedFromContact.value = true
    // The role is added in parentheses after the staff name, giving the form Name (Role).
    displayName.value = "${staff.staffName} (${staff.role})"
    // Staff keys are the bare device id, without the group prefix that member keys carry.
    key.value = staff.deviceId
    phone.value = staff.staffPhone
}


/*
 * Holds the one-line readers and writers for the alarm form's Compose state, plus two routines
 * that act on that state. The URL handler writes the raw input and may copy a trimmed web link
 * into the meme URL state. The save routine reads every field, picks the alarm and owner types
 * from the boolean flags, clears fields that don't belong to the chosen kind, and passes a copy of
 * the edited alarm to the caller. Both routines only read and write the state holders they are
 * given.
 */
// State readers and writers for the smart alarm form and the save routine that builds the edited alarm.

private fun addOrEditTextInput(state: MutableState<String>): String = state.value

// A typed web link is copied into the meme URL; clearing the input also clears the meme URL when it follows the input.
private fun onAddOrEditUrlChanged(autoRemoteNameForMeme: Boolean, remoteNameEditedManually: MutableState<Boolean>, urlInputState: MutableState<String>, memeUrlState: MutableState<String>, nextUrl: String) {
    // The manual-edit flag is set on every change, including when the input is cleared.
    setAddOrEditFlag20(remoteNameEditedManually, true)
    setAddOrEditTextInput(urlInputState, nextUrl)
    val cleanUrl = nextUrl.trim()
    if (nextUrl.startsWith("http://", ignoreCase = true) || nextUrl.startsWith("https://", ignoreCase = true)) {
        setAddOrEditText36(memeUrlState, cleanUrl)
    } else if (nextUrl.isBlank() && autoRemoteNameForMeme) {
        setAddOrEditText36(memeUrlState, "")
    }
}

/**
 * The value comes first here, unlike the other setters, which take the state holder first.
 */
private fun setAddOrEditTextFromSave(value: String, state: MutableState<String>) { state.value = value }

private fun addOrEditFlag19(state: MutableState<Boolean>): Boolean = state.value
private fun setAddOrEditFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Builds the alarm from the form; fields that don't apply to the chosen alarm type are cleared.
private fun saveAddOrEditAlarm(canSave: Boolean, familyRemoteAlarm: Boolean, staffAssignedAlarm: Boolean, memeAlarm: Boolean, videoActionAlarm: Boolean, onSave: (CallAlarmEntity) -> Unit, phoneCallAlarm: Boolean, editingAlarm: CallAlarmEntity, nameState: MutableState<String>, ownerIdState: MutableState<String>, ownerNameState: MutableState<String>, notesState: MutableState<String>, priorityState: MutableState<String>, remoteNameState: MutableState<String>, phoneNumberState: MutableState<String>, hourState: MutableIntState, minuteState: MutableIntState, repeatDaysState: MutableState<String>, lookbackState: MutableIntState, videoUrlState: MutableState<String>, durationState: MutableIntState, failsafeState: MutableState<Boolean>, actionTypeState: MutableState<String>, motionSignatureState: MutableState<String>) {
    // When canSave is false, nothing is read and onSave is never called.
    if (!canSave) return
    // The first true flag wins. If familyRemoteAlarm and memeAlarm are both true, the type is
    // "FAMILY_REMOTE".
    val callType = when {
        familyRemoteAlarm -> "FAMILY_REMOTE"
        staffAssignedAlarm -> "STAFF_ASSIGNED"
        memeAlarm -> "MEME_VIDEO"
        videoActionAlarm -> "VIDEO_ACTION"
        else -> "CALL"
    }
    // Meme, video-action and plain call alarms all fall through to "SELF".
    val ownerType = when {
        familyRemoteAlarm -> "FAMILY_MEMBER"
        staffAssignedAlarm -> "STAFF_MEMBER"
        else -> "SELF"
    }
    val name = nameState.value.trim()
    // The owner id is passed on untrimmed, while the owner name is trimmed.
    val ownerId = ownerIdState.value
    val ownerName = ownerNameState.value.trim()
    val remoteName: String
    val phoneNumber: String
    // phoneCallAlarm is a separate flag from the chosen type. It alone decides whether the number
    // is normalized and whether the contact name is kept. Otherwise the number (a family member's
    // or staff phone) is only trimmed and the contact name becomes empty.
    if (phoneCallAlarm) {
        remoteName = remoteNameState.value.trim()
        phoneNumber = PhoneNumberNormalizer.normalize(phoneNumberState.value.trim())
    } else {
        phoneNumber = phoneNumberState.value.trim()
        remoteName = ""
    }
    // copy keeps every field of editingAlarm that is not listed, and saving always re-enables the
    // alarm. The motion fields follow videoActionAlarm, not the chosen type, and the video source
    // is kept for meme and video-action alarms alone. The lookback becomes 0 unless it is a phone
    // call alarm.
    onSave(editingAlarm.copy(
        title = name,
        contactName = remoteName,
        targetPhone = phoneNumber,
        hour = hourState.intValue,
        minute = minuteState.intValue,
        repeatType = repeatDaysState.value,
        lookbackHours = if (phoneCallAlarm) lookbackState.intValue else 0,
        isEnabled = true,
        alarmType = callType,
        actionType = if (videoActionAlarm) actionTypeState.value else editingAlarm.actionType,
        targetDurationSec = if (videoActionAlarm) durationState.intValue else editingAlarm.targetDurationSec,
        failsafeEnabled = if (videoActionAlarm) failsafeState.value else editingAlarm.failsafeEnabled,
        referenceVideoPath = if (videoActionAlarm || memeAlarm) videoUrlState.value.trim() else "",
        referenceMotionSignature = if (videoActionAlarm) motionSignatureState.value else "",
        targetType = ownerType,
        targetDeviceId = ownerId,
        targetRecipientName = ownerName,
        taskNotes = notesState.value.trim(),
        priority = priorityState.value
    ))
}
/**
 * Reading .value during composition subscribes the caller to later list changes.
 */
private fun readCallAlarms(state: State<List<CallAlarmEntity>>): List<CallAlarmEntity> = state.value

/**
 * This setter is internal, so other files in the module can replace the pending-save list. It
 * swaps the whole list rather than editing it in place.
 */
internal fun setPendingAlarmSaves(state: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>, value: List<AlarmSaveState.Pending<CallAlarmEntity>>) { state.value = value }
private fun setManagerFamilyMembers(state: MutableState<List<FamilyMemberEntity>>, value: List<FamilyMemberEntity>) { state.value = value }
private fun setManagerText17(state: MutableState<String>, value: String) { state.value = value }
private fun setManagerPair(state: MutableState<Pair<String, String>>, value: Pair<String, String>) { state.value = value }
private fun setManagerText23(state: MutableState<String>, value: String) { state.value = value }
/**
 * Null is an accepted value here.
 */
internal fun setManagerEntity(state: MutableState<CallAlarmEntity?>, value: CallAlarmEntity?) { state.value = value }

private fun setAddOrEditTextInput(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText3(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText6(state: MutableState<String>, value: String) { state.value = value }
/**
 * Integer fields are written through intValue, which avoids boxing.
 */
private fun setAddOrEditInt9(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditText15(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText18(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText21(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditInt24(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditInt27(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditInt30(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAddOrEditText33(state: MutableState<String>, value: String) { state.value = value }
/**
 * The URL handler uses this setter to write the meme URL.
 */
private fun setAddOrEditText36(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText39(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText42(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText45(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText48(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText51(state: MutableState<String>, value: String) { state.value = value }
private fun setAddOrEditText54(state: MutableState<String>, value: String) { state.value = value }
/**
 * The family member and staff device lists are replaced as whole lists.
 */
private fun setAddOrEditFamilyMembers(state: MutableState<List<FamilyMemberEntity>>, value: List<FamilyMemberEntity>) { state.value = value }
private fun setAddOrEditStaffDevices(state: MutableState<List<StaffDeviceEntity>>, value: List<StaffDeviceEntity>) { state.value = value }


/*
 * Provides thin accessors over Compose MutableState holders, maps a tab string to a feature tag
 * and a display title, and starts or stops a usage meter per tag. openClock and closeClock share
 * the caller-owned meterStarted set. openClock records a tag only after starting its meter.
 * closeClock stops a meter only for a tag it finds and removes from that set, so a meter it did
 * not start is never stopped here.
 */
// State readers and writers, tab label helpers and feature meter helpers used by the call alarm manager dialog.
fun readPendingAlarms(state: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>): List<AlarmSaveState.Pending<CallAlarmEntity>> = state.value
/**
 * Each accessor goes straight through value, so a write is seen by any composable that reads the
 * same holder.
 */
fun readSelectedTimeMillis(state: MutableState<Long>): Long = state.value
fun writeSelectedTimeMillis(state: MutableState<Long>, value: Long) { state.value = value }
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun readFamilyMembers(state: MutableState<List<FamilyMemberEntity>>): List<FamilyMemberEntity> = state.value
private fun readInput(state: MutableState<String>): String = state.value
private fun readPendingPair(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun readSelectedTab(state: MutableState<String>): String = state.value
private fun readSelectedAlarm(state: MutableState<CallAlarmEntity?>): CallAlarmEntity? = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun openClock(context: android.content.Context, meterStarted: MutableSet<String>, featureTag: String, title: String) {
    // When the tracker already reports the tag as running, nothing is started or recorded, so a
    // repeated call with the same tag does nothing.
    if (FeatureUsageTracker.isFeatureRunning(featureTag)) return
    FeatureUsageTracker.startLocalMeter(context, featureTag, title)
    meterStarted.add(featureTag)
}

fun closeClock(meterStarted: MutableSet<String>, context: android.content.Context, featureTag: String) {
    // remove returns true only when the tag was present, so repeated closes stop the meter at most
    // once.
    if (meterStarted.remove(featureTag)) {
        FeatureUsageTracker.stopLocalMeter(context, featureTag)
    }
}


/*
 * Draws a full-screen dimmed overlay holding a sheet where alarms are browsed, created and
 * adjusted, with every label, color and icon chosen by comparing strings. Two string keys drive
 * it: the caller's selectedType sets the header, chips, create button and empty state, and each
 * alarm's own alarmType sets its card. The function keeps no state of its own. Clicks write into
 * the MutableState parameters (selectedType, pickerOpen, formOpen, editing), and the caller must
 * react to them. Toggle and delete go through AlarmToggleHandler and AlarmDeleteAction with the
 * shared changeSeq and pendingAlarms; the video-action chips store and re-arm the alarm directly,
 * and the test buttons start an activity with the given context.
 */
/**
 * The opt-in is needed because the AI_STATUS card section uses FlowRow, which is marked with
 * ExperimentalLayoutApi. Every parameter is read-only input or caller-owned state; alarms is shown
 * in the order given and is never filtered here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CallAlarmManagerDialogContent(
    hideChips: Boolean,
    alarms: List<CallAlarmEntity>,
    listState: LazyListState,
    context: Context,
    database: WhoCallerDatabase,
    editing: MutableState<CallAlarmEntity?>,
    onClose: () -> Unit,
    selectedType: MutableState<String>,
    showCallChip: Boolean,
    callSelected: Boolean,
    showFamilyChip: Boolean,
    showStaffChip: Boolean,
    pickerOpen: MutableState<Boolean>,
    formOpen: MutableState<Boolean>,
    familyMembersState: MutableState<List<FamilyMemberEntity>>,
    changeSeq: MutableState<Long>,
    pendingAlarms: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>
) {
    // The scrim fills the whole screen with black at 0.55 alpha. The 12dp and 20dp padding keeps
    // the centered sheet off the screen edges, so the sheet's fillMaxHeight fraction applies to
    // the height left after the 40dp of vertical padding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 12.dp, vertical = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // isTron is read once, and both the clip shape and the background below branch on it. This
        // keeps the painted plate and the clip in the same style; they must change together or the
        // background will spill past the clipped outline.
        val isTron = WhoCallerThemeStyle.isTron()
        // The sheet spans the full padded width and 94% of the padded height, leaving a strip of
        // scrim visible above and below it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .clip(if (isTron) TronCutShape(14.dp) else AppShape.sheet)
                .then(
                    if (isTron) {
                        // The 14.dp passed here matches the 14.dp given to TronCutShape in the
                        // clip just above. If one of the two values changes, the other must change
                        // with it so the plate lines up with the cut corners.
                        Modifier.tronRadiantPlate(
                            14.dp,
                            TronSurface,
                            TronGold,
                            TronGoldBright
                        )
                    } else {
                        // The non-Tron path paints the surface color with the same AppShape.sheet
                        // used in the clip, so the shape is both filled and clipped identically.
                        Modifier.background(
                            MaterialTheme.colorScheme.surface,
                            AppShape.sheet
                        )
                    }
                )
        ) {
            // The Column stacks, in order, the header, the optional chip strip, the create button,
            // and then either the empty state or the alarm list. Whichever of the last two is
            // shown gets weight(1f), so it takes all the height the fixed-size parts leave over.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // SpaceBetween pins the close button to the right end, whatever the width of the
                // title group.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) limits the icon-and-title group to the width the close button
                    // leaves free. Long subtitles then wrap inside it instead of pushing the close
                    // button out of the row.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // This header's five when-blocks and the create button's color and text
                        // all share one mapping: "CALL", then "MEME_VIDEO" or "MEME", then
                        // "STAFF", then "FAMILY", with else covering "VIDEO_ACTION" and any
                        // unknown value. A new type needs a branch in each of them. For example,
                        // "VIDEO_ACTION" falls to else and gets VideoActionPurple at 0.2 alpha
                        // here.
                        val headerBg = when (selectedType.value) {
                            "CALL" -> BlueLight.copy(alpha = 0.2f)
                            "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00).copy(alpha = 0.2f)
                            "STAFF" -> GreenLight.copy(alpha = 0.2f)
                            "FAMILY" -> PinkLight.copy(alpha = 0.2f)
                            else -> VideoActionPurple.copy(alpha = 0.2f)
                        }
                        // The icon follows the same key mapping as the background, so
                        // "VIDEO_ACTION" and unknown keys both show Videocam.
                        val headerIcon = when (selectedType.value) {
                            "CALL" -> Icons.Default.PhoneCallback
                            "MEME_VIDEO", "MEME" -> Icons.Default.Movie
                            "STAFF" -> Icons.Default.Badge
                            "FAMILY" -> Icons.Default.Shield
                            else -> Icons.Default.Videocam
                        }
                        // The tint is the full-opacity form of the color that headerBg uses at 0.2
                        // alpha, so the icon stands out against its own tinted circle.
                        val headerTint = when (selectedType.value) {
                            "CALL" -> BlueLight
                            "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00)
                            "STAFF" -> GreenLight
                            "FAMILY" -> PinkLight
                            else -> VideoActionPurple
                        }
                        // The 42dp circle is clipped before the background is applied, so the
                        // translucent color fills only the circle.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(headerBg),
                            contentAlignment = Alignment.Center
                        ) {
                            TronIcon(headerIcon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.lg), tint = headerTint)
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            // The title and the subtitle below use the same five-way key mapping
                            // as the header colors, so "VIDEO_ACTION" shows the else title "📹
                            // Video Call Alarms".
                            val headerTitle = when (selectedType.value) {
                                "CALL" -> "⏰ Smart Call Alarms"
                                "MEME_VIDEO", "MEME" -> "🎬 Reels Alarm"
                                "STAFF" -> "💼 Staff Assigned Alarms"
                                "FAMILY" -> "🛡️ Family Alarms AI"
                                else -> "📹 Video Call Alarms"
                            }
                            // The subtitle is free text with no line limit. Long subtitles wrap
                            // inside the weighted title group and do not crowd the close button.
                            val headerSubtitle = when (selectedType.value) {
                                "CALL" -> "Scheduled phone call wake-ups & simulated contact check-ins"
                                "MEME_VIDEO", "MEME" -> "Wake up to your favorite Instagram Reels, YouTube Shorts & funny clips"
                                "STAFF" -> "Assign schedule alarms & task deadlines to paired organization staff"
                                "FAMILY" -> "Remote wake-up alarms for connected family & circle members"
                                else -> "Live camera posture & motion verification (Workout, Prayer)"
                            }
                            Text(
                                text = headerTitle,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = fluid(17.sp)
                            )
                            Text(
                                text = headerSubtitle,
                                fontSize = fluid(11.5.sp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The close button only calls onClose. Dismissing the overlay and resetting
                    // any of the MutableState parameters is left to the caller.
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        // The close icon's contentDescription is the platform's
                        // android.R.string.cancel, so screen readers announce that string here.
                        Icon(Icons.Default.Close, contentDescription = stringResource(android.R.string.cancel), modifier = Modifier.size(18.dp))
                    }
                }

                // When hideChips is true, the whole chip strip and its spacer are left out. The
                // create button and the list still render for whatever selectedType already holds.
                if (!hideChips) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // horizontalScroll lets the chips overflow sideways instead of wrapping or
                    // squeezing. rememberScrollState keeps the scroll offset across recompositions
                    // as long as the strip stays composed; hiding the strip with hideChips
                    // discards it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AppShape.thumbnail)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                            .horizontalScroll(rememberScrollState())
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                            // showCallChip alone gates three chips: Voice Calls, Video Alarms and
                            // Reels. Family and Staff each have their own flag below. If all three
                            // flags are false, the strip shows as an empty padded bar.
                            if (showCallChip) {
                                // Every chip makes the same two writes: it sets pickerOpen to true
                                // and sets selectedType to its key. Unlike the other chips, this
                                // one's highlight reads the callSelected parameter rather than
                                // comparing selectedType with "CALL", so its highlight follows
                                // whatever the caller passes in.
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "CALL" },
                                    shape = AppShape.chip,
                                    color = if (callSelected) BlueLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "⏰ Voice Calls",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (callSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // The Video Alarms chip writes "VIDEO_ACTION". That key has no
                                // branch of its own in the header or create-button mappings and is
                                // handled there by the else branches.
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "VIDEO_ACTION" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "VIDEO_ACTION") VideoActionPurple else Color.Transparent
                                ) {
                                    Text(
                                        text = "📹 Video Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "VIDEO_ACTION") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // This chip writes "MEME_VIDEO" and is highlighted only for that
                                // exact value. The header and create button treat "MEME" the same
                                // as "MEME_VIDEO", but this chip does not highlight for "MEME".
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "MEME_VIDEO" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "MEME_VIDEO") Color(0xFFFF6D00) else Color.Transparent
                                ) {
                                    Text(
                                        text = "🎬 Reels Alarm",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "MEME_VIDEO") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The Family chip writes "FAMILY". It is highlighted with PinkLight,
                            // the same color the header uses for that key.
                            if (showFamilyChip) {
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "FAMILY" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "FAMILY") PinkLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "🛡️ Family Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "FAMILY") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            // The Staff chip writes "STAFF". This is the selector key only; the
                            // create button turns it into alarmType "STAFF_ASSIGNED" on the draft.
                            if (showStaffChip) {
                                Surface(
                                    modifier = Modifier.clickable { pickerOpen.value = true; selectedType.value = "STAFF" },
                                    shape = AppShape.chip,
                                    color = if (selectedType.value == "STAFF") GreenLight else Color.Transparent
                                ) {
                                    Text(
                                        text = "💼 Staff Alarms",
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                        fontSize = fluid(12.sp),
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        color = if (selectedType.value == "STAFF") Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Create Button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Clicking sets formOpen to false first, then builds an unsaved
                    // CallAlarmEntity draft and puts it in editing. Nothing is written to the
                    // database here. The selector key maps to the draft's alarmType as follows:
                    // VIDEO_ACTION stays VIDEO_ACTION, MEME_VIDEO stays MEME_VIDEO, STAFF becomes
                    // STAFF_ASSIGNED, FAMILY becomes FAMILY_REMOTE, and "CALL", "MEME" or any
                    // other key becomes CALL. Fields not named in a draft take the entity's
                    // defaults.
                    Button(
                        onClick = {
                            formOpen.value = false
                            val draft = when (selectedType.value) {
                                "VIDEO_ACTION" -> CallAlarmEntity(
                                    title = "Morning Prayer Action Alarm",
                                    alarmType = "VIDEO_ACTION",
                                    actionType = "PRAYING",
                                    targetDurationSec = 15 * 60,
                                    hour = 6,
                                    minute = 30,
                                    repeatType = "DAILY"
                                )
                                "MEME_VIDEO" -> CallAlarmEntity(
                                    title = "Wake Up Bro 😂",
                                    alarmType = "MEME_VIDEO",
                                    hour = 7,
                                    minute = 30,
                                    repeatType = "DAILY"
                                )
                                "STAFF" -> CallAlarmEntity(
                                    title = "Daily Sales Standup Reminder",
                                    alarmType = "STAFF_ASSIGNED",
                                    targetType = "STAFF_MEMBER",
                                    hour = 9,
                                    minute = 30,
                                    repeatType = "WEEKDAYS"
                                )
                                "FAMILY" -> {
                                    // The first loaded family member becomes the default target.
                                    // For a member with groupCode "G1" and id 5, targetDeviceId
                                    // is "G1_5". With an empty list, the title falls back to
                                    // "Family Morning Wake-up" and the device id, recipient name
                                    // and phone are all "".
                                    val fm = familyMembersState.value.firstOrNull()
                                    CallAlarmEntity(
                                        title = if (fm != null) "${fm.memberName}'s Morning Wake-up" else "Family Morning Wake-up",
                                        alarmType = "FAMILY_REMOTE",
                                        targetType = "FAMILY_MEMBER",
                                        targetDeviceId = fm?.let { "${it.groupCode}_${it.id}" } ?: "",
                                        targetRecipientName = fm?.memberName ?: "",
                                        targetPhone = fm?.memberPhone ?: "",
                                        hour = 6,
                                        minute = 30,
                                        repeatType = "DAILY"
                                    )
                                }
                                else -> CallAlarmEntity(
                                    title = "Call Reminder",
                                    targetPhone = "",
                                    contactName = "",
                                    hour = 7,
                                    minute = 0,
                                    repeatType = "DAILY",
                                    alarmType = "CALL"
                                )
                            }
                            editing.value = draft
                        },
                        modifier = Modifier.fillMaxWidth().height(AppTokens.Button.height),
                        shape = AppShape.thumbnail,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when (selectedType.value) {
                                "CALL" -> BlueLight
                                "MEME_VIDEO", "MEME" -> Color(0xFFFF6D00)
                                "STAFF" -> GreenLight
                                "FAMILY" -> PinkLight
                                else -> VideoActionPurple
                            }
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
                    ) {
                        // The Add icon and the label below share the button's container color,
                        // which comes from the same key mapping as the header.
                        TronIcon(Icons.Default.Add, contentDescription = "Add", modifier = Modifier.size(AppTokens.Icon.sm))
                        Spacer(modifier = Modifier.width(8.dp))
                        // maxLines = 1 keeps the label on a single line, so the button's height
                        // stays at AppTokens.Button.height even for the longest text, "Assign
                        // Alarm to Staff Member".
                        Text(
                            text = when (selectedType.value) {
                                "CALL" -> "Create Smart Call Alarm"
                                "MEME_VIDEO", "MEME" -> "Create Reels Alarm"
                                "STAFF" -> "Assign Alarm to Staff Member"
                                "FAMILY" -> "Set Family Alarms AI"
                                else -> "Create Video Alarm"
                            },
                            fontSize = fluid(12.sp),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // List of alarms
                if (alarms.isEmpty()) {
                    // With no alarms, this Box takes the weight(1f) slot the list would have used,
                    // so the empty message sits centered in the remaining sheet height.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // This icon mapping has only three branches. "STAFF" and "FAMILY" fall
                            // to Videocam here, and the reels key shows PlayArrow rather than the
                            // Movie icon used in the header.
                            TronIcon(
                                when (selectedType.value) {
                                    "CALL" -> Icons.Default.PhoneCallback
                                    "MEME_VIDEO", "MEME" -> Icons.Default.PlayArrow
                                    else -> Icons.Default.Videocam
                                },
                                contentDescription = null,
                                modifier = Modifier.size(AppTokens.Icon.xxl),
                                tint = MaterialTheme.colorScheme.outline
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The empty-state title uses the full five-way mapping. It depends on
                            // selectedType, not on the alarms list, so it names whichever type is
                            // currently selected.
                            Text(
                                text = when (selectedType.value) {
                                    "CALL" -> "No Call Alarms Scheduled"
                                    "MEME_VIDEO", "MEME" -> "No Reels Alarms Found"
                                    "STAFF" -> "No Staff Alarms Scheduled"
                                    "FAMILY" -> "No Family Alarms AI Scheduled"
                                    else -> "No Video Alarms Scheduled"
                                },
                                fontWeight = FontWeight.Bold,
                                fontSize = AppTokens.Type.bodyLg
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Each hint quotes the create button's label word for word. If a
                            // button text in the create button changes, the matching hint here
                            // must change with it.
                            Text(
                                text = when (selectedType.value) {
                                    "CALL" -> "Tap 'Create Smart Call Alarm' to schedule an automatic wake-up check."
                                    "MEME_VIDEO", "MEME" -> "Tap 'Create Reels Alarm' to wake up to your favorite video reels."
                                    "STAFF" -> "Tap 'Assign Alarm to Staff Member' to delegate a scheduled wake-up or task."
                                    "FAMILY" -> "Tap 'Set Family Alarms AI' to schedule an alarm for any family member."
                                    else -> "Tap 'Create Video Alarm' to setup camera prayer or exercise verification."
                                },
                                color = MaterialTheme.colorScheme.outline,
                                fontSize = AppTokens.Type.labelMd,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            )
                        }
                    }
                } else {
                    // listState belongs to the caller, so the scroll position lives outside this
                    // composable and the caller can read it or scroll it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by id lets each card's remembered state, such as the scroll
                        // offset of its option strips, follow the same alarm when the list
                        // reorders. Compose's LazyColumn requires keys to be unique, so two alarms
                        // with the same id cannot be shown together.
                        items(alarms, key = { it.id }) { item ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = AppShape.itemSurface,
                                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                                border = androidx.compose.foundation.BorderStroke(
                                    width = AppTokens.Stroke.hairline,
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                                )
                            ) {
                                // Each card is a top row (icon, text, switch, edit and delete)
                                // followed by one section chosen by alarmType.
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // An alarm counts as ringing if it has ever triggered and
                                        // the last trigger was less than 300,000 ms (five minutes)
                                        // ago. For example, a trigger 120,000 ms ago gives true,
                                        // while one exactly 300,000 ms ago gives false. The check
                                        // runs when the card composes, so it changes only on
                                        // recomposition.
                                        val isRinging = item.lastTriggeredDate == java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date()) &&
                                            java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) - (item.hour * 60 + item.minute) } in 0..4
                                        // The card maps alarmType, not selectedType, to an icon.
                                        // Both "MEME" and "MEME_VIDEO" map to Movie. In else,
                                        // "AI_STATUS" gets Insights and everything else, "CALL"
                                        // included, gets PhoneCallback.
                                        val itemIcon = when (item.alarmType) {
                                            "VIDEO_ACTION" -> Icons.Default.Videocam
                                            "MEME", "MEME_VIDEO" -> Icons.Default.Movie
                                            "FAMILY_REMOTE" -> Icons.Default.Shield
                                            "STAFF_ASSIGNED" -> Icons.Default.Badge
                                            else -> if (item.alarmType == "AI_STATUS") Icons.Default.Insights else Icons.Default.PhoneCallback
                                        }

                                        // The tint follows the same branches as the icon. It also
                                        // colors the time line below, so each alarm's time shows
                                        // in its type color.
                                        val iconTint = when (item.alarmType) {
                                            "VIDEO_ACTION" -> VideoActionPurple
                                            "MEME", "MEME_VIDEO" -> Color(0xFFFF6D00)
                                            "FAMILY_REMOTE" -> PinkLight
                                            "STAFF_ASSIGNED" -> GreenLight
                                            else -> if (item.alarmType == "AI_STATUS") GreenLight else BlueLight
                                        }

                                        // While the alarm is ringing, DangerLight replaces the type
                                        // color in both the circle background and the icon tint.
                                        Box(
                                            modifier = Modifier
                                                .size(34.dp)
                                                .clip(CircleShape)
                                                .background(if (isRinging) DangerLight.copy(alpha = 0.15f) else iconTint.copy(alpha = 0.15f)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            TronIcon(
                                                itemIcon,
                                                contentDescription = null,
                                                modifier = Modifier.size(AppTokens.Icon.md),
                                                tint = if (isRinging) DangerLight else iconTint
                                            )
                                        }

                                        Spacer(modifier = Modifier.width(8.dp))

                                        // weight(1f) gives the text column all the width between
                                        // the icon and the trailing switch and buttons, so long
                                        // labels wrap instead of pushing those controls off the
                                        // card.
                                        Column(modifier = Modifier.weight(1f)) {
                                            // Calendar.getInstance starts from the current date
                                            // and time, and only the hour and minute are replaced.
                                            // Because the pattern is "hh:mm a", only the time
                                            // appears, in 12-hour form with an AM/PM marker in the
                                            // default locale. For example, hour 18 and minute 5
                                            // display as "06:05 PM".
                                            val sdf = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault())
                                            val cal = java.util.Calendar.getInstance().apply {
                                                set(java.util.Calendar.HOUR_OF_DAY, item.hour)
                                                set(java.util.Calendar.MINUTE, item.minute)
                                            }
                                            Text(text = item.title, fontWeight = FontWeight.Bold, fontSize = AppTokens.Type.bodyMd)
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // repeatType is shown as its raw stored string, so a
                                                // CALL draft reads as "07:00 AM - DAILY".
                                                Text(text = "${sdf.format(cal.time)} - ${item.repeatType}", color = iconTint, fontSize = AppTokens.Type.labelSm)
                                                // The "· N days only" suffix appears only when
                                                // ringScheduleDays is above zero; the store keeps no
                                                // such window, so it stays hidden.
                                                if (item.ringScheduleDays > 0) {
                                                    Spacer(Modifier.width(AppTokens.Spacing.xxs))
                                                    Text("·", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelSm)
                                                    Spacer(Modifier.width(AppTokens.Spacing.xxs))
                                                    Text("${item.ringScheduleDays} days only", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelSm)
                                                }
                                            }
                                            // The detail line interpolates the stored fields
                                            // directly. The VIDEO_ACTION draft reads "Action:
                                            // PRAYING (15m)". A CALL alarm with an empty name and
                                            // number reads "Call:  ()".
                                            Text(
                                                text = when (item.alarmType) {
                                                    "VIDEO_ACTION" -> "Action: ${item.actionType} (${item.targetDurationSec / 60}m)"
                                                    "MEME", "MEME_VIDEO" -> "Video Wake"
                                                    "FAMILY_REMOTE" -> "Family: ${item.targetRecipientName}"
                                                    "STAFF_ASSIGNED" -> "Staff: ${item.targetRecipientName}"
                                                    else -> if (item.alarmType == "AI_STATUS") "🧠 ${item.aiSource}" else "Call: ${item.contactName} (${item.targetPhone})"
                                                },
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                fontSize = AppTokens.Type.labelSm
                                            )

                                            // The snooze line appears only after at least one
                                            // snooze and reports the stored totals as they are.
                                            // For example, snoozeCount 3 with
                                            // totalSnoozeDelayMinutes 15 reads "Snoozed 3 times
                                            // (15m delay)".
                                            if (item.snoozeCount > 0) {
                                                Spacer(modifier = Modifier.height(2.dp))
                                                Text(
                                                    text = "Snoozed ${item.snoozeCount} times (${item.totalSnoozeDelayMinutes}m delay)",
                                                    color = Color(0xFFFF6D00),
                                                    fontWeight = FontWeight.Bold,
                                                    fontSize = AppTokens.Type.micro
                                                )
                                            }
                                        }

                                        // The switch records a pending toggle, stores the new
                                        // state and re-arms or cancels the alarm; it shows the
                                        // pending state until Room confirms it.
                                        Switch(
                                            checked = item.isEnabled,
                                            onCheckedChange = AlarmToggleHandler(item, context, changeSeq, pendingAlarms, database),
                                            modifier = Modifier.padding(horizontal = 4.dp)
                                        )

                                        // Editing reuses the same editing state that the create
                                        // button fills with a new draft. The caller sees either
                                        // this stored alarm or an unsaved draft there.
                                        IconButton(onClick = { editing.value = item }, modifier = Modifier.size(44.dp)) {
                                            TronIcon(Icons.Default.Edit, contentDescription = stringResource(R.string.action_edit), modifier = Modifier.size(18.dp), tint = BlueLight)
                                        }
                                        // Delete hides the row as a pending delete, then cancels
                                        // and removes the alarm. Its contentDescription reuses
                                        // android.R.string.cancel, like the close button.
                                        IconButton(onClick = AlarmDeleteAction(item, context, changeSeq, pendingAlarms, database), modifier = Modifier.size(44.dp)) {
                                            TronIcon(Icons.Default.Delete, contentDescription = stringResource(android.R.string.cancel), modifier = Modifier.size(18.dp), tint = DangerLight)
                                        }
                                    }

                                    Spacer(modifier = Modifier.height(8.dp))

                                    // Type-specific configurations / controls
                                    when (item.alarmType) {
                                        "VIDEO_ACTION" -> {
                                            // Each pair is a stored key and a display label. The
                                            // keys are the stored action types. A chip is
                                            // highlighted only when item.actionType equals
                                            // its key exactly.
                                            val actionOptions = listOf(
                                                "PRAYING" to "🤲 Prayer",
                                                "EXERCISING" to "🏋️ Workout",
                                                "STUDYING" to "📖 Quran/Read",
                                                "MEDITATING" to "🧘 Mindful",
                                                "MEME_STICKER" to "🤪 Party Mood"
                                            )
                                            // This strip scrolls sideways like the chip strip at
                                            // the top. Its rememberScrollState is held per card
                                            // because of the id keys on items.
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clip(AppShape.thumbnail)
                                                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                                                    .horizontalScroll(rememberScrollState())
                                                    .padding(4.dp),
                                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                actionOptions.forEach { (typeKey, typeName) ->
                                                    Surface(
                                                        modifier = Modifier.clickable {
                                                            // Each action chip stores a copy with the new
                                                            // actionType and arms it again. item is
                                                            // immutable, so the highlight moves only once the
                                                            // alarms list passed in reflects the update.
                                                            updateAndRearm(context, database, item.copy(actionType = typeKey))
                                                        },
                                                        shape = AppShape.chip,
                                                        color = if (item.actionType == typeKey) VideoActionPurple else Color.Transparent
                                                    ) {
                                                        Text(
                                                            text = typeName,
                                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                                                            fontSize = fluid(10.5.sp),
                                                            fontWeight = FontWeight.Bold,
                                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                                            color = if (item.actionType == typeKey) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                                        )
                                                    }
                                                }
                                            }

                                            Spacer(modifier = Modifier.height(8.dp))

                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.SpaceBetween
                                            ) {
                                                Text("Camera Duration:", fontSize = AppTokens.Type.labelMd, color = MaterialTheme.colorScheme.onSurface)
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    // Only 1, 2, 15 and 45 minutes are offered. A stored
                                                    // duration outside this list, such as 30, leaves no
                                                    // chip highlighted. The VIDEO_ACTION draft's 15
                                                    // matches the third chip.
                                                    listOf(1, 2, 15, 45).forEach { mins ->
                                                        Surface(
                                                            modifier = Modifier.padding(horizontal = 2.dp).clickable {
                                                                // This follows the same order as the action chips:
                                                                // update the database first, then register with the
                                                                // coordinator, each with a copy carrying only the
                                                                // new duration.
                                                                updateAndRearm(context, database, item.copy(targetDurationSec = mins * 60))
                                                            },
                                                            shape = CircleShape,
                                                            color = if (item.targetDurationSec == mins * 60) VideoActionPurple else MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)
                                                        ) {
                                                            Text(
                                                                text = "${mins}m",
                                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                                fontSize = AppTokens.Type.micro,
                                                                fontWeight = FontWeight.Bold,
                                                                color = if (item.targetDurationSec == mins * 60) Color.White else MaterialTheme.colorScheme.onSurface
                                                            )
                                                        }
                                                    }
                                                }
                                            }

                                            Spacer(modifier = Modifier.height(8.dp))

                                            // The test button starts VideoAlarmActivity
                                            // immediately, without scheduling anything. The extra
                                            // keys given here are the names that activity must
                                            // read.
                                            Surface(
                                                modifier = Modifier.fillMaxWidth().clickable {
                                                    val videoIntent = android.content.Intent(context, com.example.ui.screens.VideoAlarmActivity::class.java).apply {
                                                        // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                        // context passed in need not be an Activity, and
                                                        // Android requires this flag to start an activity
                                                        // from a context that is not one.
                                                        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        putExtra("ACTION_NAME", item.actionType)
                                                        // DURATION_MINUTES is always 1 for this test launch,
                                                        // whatever item.targetDurationSec holds,
                                                        // while the action name, label and id come from the
                                                        // alarm.
                                                        putExtra("DURATION_MINUTES", 1)
                                                        putExtra("DISPLAY_LABEL", item.title)
                                                        putExtra("VIDEO_ALARM_ID", item.id)
                                                    }
                                                    context.startActivity(videoIntent)
                                                },
                                                shape = AppShape.thumbnail,
                                                color = VideoActionPurple
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(8.dp),
                                                    horizontalArrangement = Arrangement.Center,
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.PlayArrow, contentDescription = "Simulate", modifier = Modifier.size(AppTokens.Icon.sm), tint = Color.White)
                                                    Spacer(modifier = Modifier.width(6.dp))
                                                    Text("\uD83D\uDE80 Verify Action Now (Test Camera CV)", fontWeight = FontWeight.Bold, color = Color.White, fontSize = AppTokens.Type.labelSm)
                                                }
                                            }
                                        }
                                        "MEME", "MEME_VIDEO" -> {
                                            // Tapping the reels card starts MemeAlarmActivity
                                            // immediately, with the alarm id and its stored hour
                                            // and minute. FLAG_ACTIVITY_NEW_TASK is set for the
                                            // same reason as in the video test launch.
                                            Surface(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .clickable {
                                                        context.startActivity(
                                                            android.content.Intent(context, com.example.ui.screens.MemeAlarmActivity::class.java).apply {
                                                                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                putExtra("ALARM_ID", item.id)
                                                                // UNIFIED_MODE is true only when repeatType is
                                                                // "DAILY", "WEEKDAYS" or "WEEKENDS". The MEME_VIDEO
                                                                // draft uses "DAILY", so it gets true, and any other
                                                                // repeat string gets false.
                                                                putExtra("UNIFIED_MODE", item.repeatType in listOf("DAILY", "WEEKDAYS", "WEEKENDS"))
                                                                putExtra("HOUR", item.hour)
                                                                putExtra("MINUTE", item.minute)
                                                            }
                                                        )
                                                    },
                                                shape = AppShape.itemSurface,
                                                color = Color(0xFFFF6D00).copy(alpha = 0.15f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = Color(0xFFFF6D00).copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    Box(
                                                        modifier = Modifier
                                                            .clip(CircleShape)
                                                            .background(Color(0xFFFF6D00).copy(alpha = 0.25f))
                                                            .padding(6.dp)
                                                    ) {
                                                        TronIcon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color(0xFFFF6D00), modifier = Modifier.size(AppTokens.Icon.sm))
                                                    }
                                                    Spacer(modifier = Modifier.width(10.dp))
                                                    Column(modifier = Modifier.weight(1f)) {
                                                        Text("🎬 Wake up with a random clip", fontWeight = FontWeight.Bold, color = Color(0xFFFF6D00), fontSize = AppTokens.Type.labelMd)
                                                        // MemeAlarmScheduler.getRandomRoastMessage is called
                                                        // while composing, so the line shows whatever it
                                                        // returns on each recomposition. maxLines = 1 keeps
                                                        // the card height fixed.
                                                        Text("💬 ${MemeAlarmScheduler.getRandomRoastMessage()}", fontSize = AppTokens.Type.micro, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                                                    }
                                                    TronIcon(Icons.Default.PlayArrow, contentDescription = "Verify", modifier = Modifier.size(AppTokens.Icon.md), tint = Color(0xFFFF6D00))
                                                }
                                            }
                                        }
                                        "FAMILY_REMOTE" -> {
                                            // smartAcknowledged maps 0, -1, 1 and 2 to fixed
                                            // status texts. Any other value shows "PROCESSING...".
                                            val stateStatus = when (item.smartAcknowledged) {
                                                0 -> "SYSTEM VALIDATION ACTIVE"
                                                -1 -> "AWAITING RING HANDSHAKE..."
                                                1 -> "RESOLVED SUCCESS"
                                                2 -> "ALERT COMPENSATION MISSED"
                                                else -> "PROCESSING..."
                                            }
                                            // The chip color distinguishes only 1, which uses
                                            // Color(0xFF4CAF50), and 2, which uses DangerLight. Both
                                            // 0 and -1, along with unknown values, stay PinkLight.
                                            val chipColor = when (item.smartAcknowledged) {
                                                1 -> Color(0xFF4CAF50)
                                                2 -> DangerLight
                                                else -> PinkLight
                                            }
                                            // The pill uses its color at 0.12 alpha for the fill
                                            // and 0.45 alpha for the hairline border, so the
                                            // border stays visible against the fill. The staff
                                            // pill repeats this pattern.
                                            Surface(
                                                shape = AppShape.pill,
                                                color = chipColor.copy(alpha = 0.12f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = chipColor.copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.Shield, contentDescription = null, modifier = Modifier.size(10.dp), tint = chipColor)
                                                    Spacer(modifier = Modifier.width(4.dp))
                                                    Text(text = stateStatus, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.ExtraBold, color = chipColor)
                                                }
                                            }
                                        }
                                        "STAFF_ASSIGNED" -> {
                                            // HIGH and URGENT have their own labels. Every other
                                            // priority shows "NORMAL ALARM".
                                            val priorityLabel = when (item.priority) {
                                                "HIGH" -> "HIGH PRIORITY"
                                                "URGENT" -> "URGENT CHECK"
                                                else -> "NORMAL ALARM"
                                            }
                                            // The color follows the same three cases as the label:
                                            // Color(0xFFFB8C00) for 1, DangerLight for 2, and
                                            // Color(0xFF4CAF50) otherwise.
                                            val pColor = when (item.priority) {
                                                "HIGH" -> Color(0xFFFB8C00)
                                                "URGENT" -> DangerLight
                                                else -> Color(0xFF4CAF50)
                                            }
                                            Surface(
                                                shape = AppShape.pill,
                                                color = pColor.copy(alpha = 0.12f),
                                                border = androidx.compose.foundation.BorderStroke(
                                                    width = AppTokens.Stroke.hairline,
                                                    color = pColor.copy(alpha = 0.45f)
                                                )
                                            ) {
                                                Row(
                                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                                    verticalAlignment = Alignment.CenterVertically
                                                ) {
                                                    TronIcon(Icons.Default.Badge, contentDescription = null, modifier = Modifier.size(10.dp), tint = pColor)
                                                    Spacer(modifier = Modifier.width(4.dp))
                                                    Text(text = priorityLabel, fontSize = AppTokens.Type.micro, fontWeight = FontWeight.ExtraBold, color = pColor)
                                                }
                                            }
                                        }
                                        else -> {
                                            // This else branch covers "CALL" and any alarmType not
                                            // matched above. It shows the row only when
                                            // personalizedDelayMinutes is above zero, so zero or
                                            // negative delays show nothing.
                                            val prophetValue = item.personalizedDelayMinutes
                                            if (prophetValue > 0) {
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    modifier = Modifier
                                                        .padding(vertical = 4.dp)
                                                        .clip(AppShape.thumbnail)
                                                        .background(Color(0xFF9C27B0).copy(alpha = 0.15f))
                                                        .padding(horizontal = 8.dp, vertical = 4.dp)
                                                ) {
                                                    Text("🤖", fontSize = AppTokens.Type.bodyMd)
                                                    Spacer(Modifier.width(4.dp))
                                                    // The probability is multiplied by 100 and then
                                                    // truncated by toInt, not rounded. For example, a
                                                    // delay of 12 with a probability of 0.876 displays
                                                    // as "Prophet: Delay 12m (87% wake ≤1h)".
                                                    Text(
                                                        text = "Prophet: Delay ${prophetValue}m (${(item.probabilityWakeWithinHour * 100).toInt()}% wake ≤1h)",
                                                        fontSize = AppTokens.Type.micro,
                                                        color = Color(0xFFCE93D8),
                                                        fontWeight = FontWeight.SemiBold
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}


/*
 * Saves call alarms optimistically and draws alarm cards. onAlarmSaved adds a pending entry to
 * shared Compose state, closes the editor and shows feedback before any database work. It then
 * writes on the application scope and settles the entry through the caller's scope once the write
 * ends. EnhancedCallAlarmCard sorts an alarm into a category, picks an accent colour from it, and
 * passes everything to EnhancedCallAlarmCardContent.
 */
/**
 * isSaving and pendingId are shared with the caller; pendingId only grows, so every save gets an
 * id no earlier save used.
 */
private fun onAlarmSaved(
    context: Context,
    isSaving: MutableState<Boolean>,
    pendingId: MutableState<Long>,
    pendingAlarms: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    editingAlarm: MutableState<CallAlarmEntity?>,
    callAlarmScope: CoroutineScope,
    db: WhoCallerDatabase,
    clocksOpenedHere: MutableSet<String>,
    alarm: CallAlarmEntity
) {
    // Ignore further saves while one is still in flight
    if (isSaving.value) return

    // Either field is enough to mark the alarm as family; the flag is passed straight to the DAO
    // save.
    val isFamilyAlarm = alarm.targetType == "FAMILY_MEMBER" || alarm.alarmType == "FAMILY_REMOTE"
    // An id of 0 means the alarm was never stored, so it is created rather than updated.
    val action = if (alarm.id == 0L) AlarmSaveState.Action.CREATE else AlarmSaveState.Action.UPDATE

    // 1. Allocate a pending id; a new alarm is shown under the negated id
    //    until it has been stored.
    pendingId.value += 1
    val id = pendingId.value
    // For example, with the counter at 3 it becomes 4 and a new alarm is shown as id -4, while an
    // existing alarm keeps its own id.
    val displayed = if (alarm.id == 0L) alarm.copy(id = -id) else alarm

    // 2. Optimistically show the saved state right now
    pendingAlarms.value = AlarmSaveState.put(
        pendingAlarms.value,
        AlarmSaveState.Pending(id, action, displayed, alarm.id, alarm.createdAt)
    )

    // 3. Mark the save as in flight and close the editor immediately
    isSaving.value = true
    editingAlarm.value = null

    // 4. Feedback now, before any persistence work
    TronConsoleNotifier.notify(context, AlarmSaveState.doneMessage(action))

    // 5. Persist on the application scope, not on the cancellable composition scope
    WhoCallerDatabase.applicationScope.launch {
        // The write runs on IO; the entry is settled (and isSaving cleared) on Main, so a new
        // save is accepted only after this entry is settled. Family alarms then go to the member.
        saveAlarmInBackground(isFamilyAlarm, context, callAlarmScope, db, alarm, id, action, pendingAlarms, isSaving, clocksOpenedHere)
    }
}


/*
 * Renders one call alarm as a Material 3 card in Jetpack Compose. The alarm is sorted into one of
 * five kinds by reading its type, target and title fields, and that kind sets the accent color,
 * the type chip label and the detail line. The header shows the time, the chips, the title and
 * the detail line beside an enable switch, and a footer holds the test, tracker, duplicate and
 * delete actions. Nothing is remembered between recompositions: every value is recomputed from the
 * entity each time, and each tap goes straight to a caller lambda, so nothing on screen changes
 * until the caller passes in an updated entity.
 */
// Card for one call alarm: time, type/repeat/priority chips, title, detail line, toggle and actions.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EnhancedCallAlarmCard(
    entity: CallAlarmEntity,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onTestTrigger: () -> Unit,
    onOpenTracker: () -> Unit,
    onDuplicate: () -> Unit
) {
    // Family and staff follow the alarm's target or type, as the dialog's tab filter does, so a
    // family alarm with a note stays family.
    val isFamily = entity.targetType == "FAMILY_MEMBER" || entity.alarmType == "FAMILY_REMOTE"
    // Staff can be true together with isMeme or isMotion; the order of the when blocks below
    // decides which one wins.
    val isStaff = entity.targetType == "STAFF_MEMBER" || entity.alarmType == "STAFF_ASSIGNED"
    // The MEME_VIDEO type alone makes an alarm a meme alarm, even when its title has no "meme" in
    // it.
    val isMeme = entity.title.contains("meme", ignoreCase = true) || entity.alarmType == "MEME_VIDEO"
    // The VIDEO_ACTION type makes a motion alarm, whatever its title says.
    val isMotion = entity.alarmType == "VIDEO_ACTION"

    // The order of the branches sets the precedence: family, staff, meme, motion, then the teal
    // default. For example, a staff alarm titled "meme clip" sets both isStaff and isMeme, and
    // staff wins, giving purple.
    val accentColor = when {
        isFamily -> BlueLight
        isStaff -> VideoActionPurple
        isMeme -> PinkLight
        isMotion -> AmberLight
        else -> BusinessTeal
    }

    Card(
        shape = AppShape.cardLg,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // Header Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width the Switch does not use, which
                // pins the Switch to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The time turns primary-colored only while the alarm is enabled, so
                        // disabled alarms stand out at a glance.
                        Text(
                            text = formatAlarmTime(entity.hour, entity.minute),
                            color = if (entity.isEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppTokens.Type.titleLg,
                            fontWeight = FontWeight.ExtraBold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The chip background is the accent color at 15% alpha, while its text
                        // uses the full accent color.
                        Surface(
                            color = accentColor.copy(alpha = 0.15f),
                            shape = AppShape.chip
                        ) {
                            // Uses the same branch order as accentColor so the label always
                            // matches the chip color. In the motion case, actionType "SHAKE_PHONE"
                            // becomes "shake phone" and then "Shake phone".
                            val alarmTypeLabel = when {
                                isFamily -> "👨‍👩‍👧 Family • ${entity.targetRecipientName.ifBlank { "Child" }}"
                                isStaff -> "💼 Staff • ${entity.targetRecipientName.ifBlank { "Assigned" }}"
                                isMeme -> "😂 Meme Video"
                                isMotion -> "Video • ${entity.actionType.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }}"
                                else -> "Smart Call"
                            }
                            // softWrap false and maxLines 1 keep a long recipient name on one line
                            // instead of making the header row taller.
                            Text(
                                text = alarmTypeLabel,
                                color = accentColor,
                                fontSize = AppTokens.Type.labelSm,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        // Repeat Badge
                        Surface(
                            color = MaterialTheme.colorScheme.surface,
                            shape = AppShape.chip
                        ) {
                            // Formatted the same way as actionType, so "EVERY_DAY" shows as "Every
                            // day" and "WEEKDAYS" as "Weekdays".
                            Text(
                                text = entity.repeatType.replace("_", " ")
                                    .lowercase().replaceFirstChar { it.uppercase() },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = AppTokens.Type.labelSm,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                        // Priority Badge
                        if (entity.priority == "URGENT" || entity.priority == "HIGH") {
                            // The spacer sits inside the if, so no gap is left when the priority
                            // badge is not shown.
                            Spacer(modifier = Modifier.width(4.dp))
                            Surface(
                                color = DangerLight.copy(alpha = 0.15f),
                                shape = AppShape.chip
                            ) {
                                // Shows the raw priority string, either "URGENT" or "HIGH", since
                                // only those two values reach this point.
                                Text(
                                    text = entity.priority,
                                    color = DangerLight,
                                    fontSize = fluid(9.sp),
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = entity.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = fluid(13.5.sp),
                        fontWeight = FontWeight.Bold
                    )
                    // Follows the same precedence as the type chip, so the detail line always
                    // describes the same kind of alarm the chip names.
                    val subText = when {
                        isFamily -> {
                            val childName = entity.targetRecipientName.ifBlank { "Dependent Device" }
                            val notePart = if (entity.taskNotes.isNotBlank()) " • Note: ${entity.taskNotes}" else ""
                            "Target Child: $childName$notePart"
                        }
                        isStaff -> {
                            // Falls back to "Team Member" when no recipient is set, giving, for
                            // example, "Assigned Staff: Team Member • Task: Buy milk".
                            val staffName = entity.targetRecipientName.ifBlank { "Team Member" }
                            val notePart = if (entity.taskNotes.isNotBlank()) " • Task: ${entity.taskNotes}" else ""
                            "Assigned Staff: $staffName$notePart"
                        }
                        // The label depends on what referenceVideoPath holds: a web URL, an
                        // existing local file, or anything else, including an empty path.
                        isMeme -> {
                            // The scheme check ignores case, and the site is found by searching
                            // the whole path string rather than a parsed host. Instagram is
                            // checked before YouTube, and any other http or https link gets the
                            // generic web label.
                            if (entity.referenceVideoPath.startsWith("http://", ignoreCase = true) || entity.referenceVideoPath.startsWith("https://", ignoreCase = true)) {
                                if (entity.referenceVideoPath.contains("instagram.com", ignoreCase = true)) {
                                    "🎬 Instagram Reel Alarm"
                                } else if (entity.referenceVideoPath.contains("youtube.com", ignoreCase = true) || entity.referenceVideoPath.contains("youtu.be", ignoreCase = true)) {
                                    "🎬 YouTube Short Alarm"
                                } else {
                                    "🎬 Web Video Reel Alarm"
                                }
                            } else if (entity.referenceVideoPath.isNotBlank() && File(entity.referenceVideoPath).exists()) {
                                "🎬 Video: ${File(entity.referenceVideoPath).name}"
                            } else {
                                "😂 Video Meme Alarm (Plays Full Screen)"
                            }
                        }
                        // For example, targetDurationSec 30 with the failsafe on reads "Motion
                        // Verification: 30s required • Failsafe: Active".
                        isMotion -> {
                            "Motion Verification: ${entity.targetDurationSec}s required • Failsafe: ${if (entity.failsafeEnabled) "Active" else "Off"}"
                        }
                        else -> {
                            // A blank phone shows as "Any Call", so contact "Office" with
                            // lookbackHours 2 reads "Target: Office (Any Call) • Lookback: 2h".
                            val phone = entity.targetPhone.ifBlank { "Any Call" }
                            "Target: ${entity.contactName} ($phone) • Lookback: ${entity.lookbackHours}h"
                        }
                    }
                    Text(
                        text = subText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = AppTokens.Type.labelMd
                    )
                }
                // The switch reports the new value to onToggle, but its checked state stays tied
                // to entity.isEnabled until the caller recomposes the card with an updated entity.
                Switch(
                    checked = entity.isEnabled,
                    onCheckedChange = onToggle,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = GreenLight)
                )
            }

            // Action Footer Row
            Spacer(modifier = Modifier.height(10.dp))
            // With at most two items per row, Test and Tracker share the first line, each taking
            // half the width through weight(1f). The nested Row is the third item, so it always
            // wraps onto a second line across the full width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                maxItemsInEachRow = 2
            ) {
                // Primary
                OutlinedButton(
                    onClick = onTestTrigger,
                    modifier = Modifier.weight(1f).heightIn(min = AppTokens.Layout.touchMin),
                    shape = AppShape.chip,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    // The icon has a null content description because the "Test" text beside it
                    // already labels the button for accessibility.
                    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("Test", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.Bold)
                }
                // Secondary
                OutlinedButton(
                    onClick = onOpenTracker,
                    modifier = Modifier.weight(1f).heightIn(min = AppTokens.Layout.touchMin),
                    shape = AppShape.chip,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Icon(Icons.Default.Receipt, contentDescription = null, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(3.dp))
                    Text("Tracker", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.SemiBold)
                }
                // Grouping Duplicate and Delete in one Row keeps them together on the second line
                // of the FlowRow instead of letting each become a separate item.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Tertiary outlined
                    OutlinedButton(
                        onClick = onDuplicate,
                        modifier = Modifier.sizeIn(minWidth = AppTokens.Layout.touchMin, minHeight = AppTokens.Layout.touchMin),
                        shape = AppShape.chip,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // This icon is slightly smaller than the 14 dp icons in the buttons above,
                        // and like them it relies on its text label for accessibility.
                        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(13.dp))
                        Spacer(Modifier.width(3.dp))
                        Text("Duplicate", fontSize = fluid(9.sp), maxLines = 1, fontWeight = FontWeight.SemiBold)
                    }
                    // Destructive icon button
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier.size(AppTokens.Layout.touchMin)
                    ) {
                        // This is the only icon with a content description, because the delete
                        // button has no visible text; the error tint marks it as destructive.
                        Icon(Icons.Default.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(17.dp))
                    }
                }
            }
        }
    }
}


/*
 * Shows the add/edit dialog for a smart alarm. It seeds saveable UI state from the given
 * CallAlarmEntity, loads family members and staff devices in the background, and derives which
 * alarm category is active. Everything is then handed to SmartAlarmDialogContent inside a Dialog.
 * The state holders are passed by reference, so the content edits them in place and builds the
 * entity it gives to onSave. Dismissal goes through a single auto-dismiss callback that is gated
 * by hasDismissed.
 */
/**
 * Tag used for the SafeLog warnings emitted when a list fails to load.
 */
private const val TAG = "CallAlarmManagerDialog"

/**
 * When forcedAlarmType is non-null, it replaces initialAlarm.alarmType both for the alarmType
 * state and for the target-type mapping below.
 */
@Composable
fun AddOrEditSmartAlarmDialog(
    initialAlarm: CallAlarmEntity,
    isEditing: Boolean,
    forcedAlarmType: String? = null,
    isSubCaregiver: Boolean = false,
    onDismiss: () -> Unit,
    onSave: (CallAlarmEntity) -> Unit
) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The database handle is obtained once per composition and is given the composition's
    // coroutine scope.
    val db = androidx.compose.runtime.remember { com.example.data.db.WhoCallerDatabase.getDatabase(context, scope) }
    val effectiveAlarmType = forcedAlarmType ?: initialAlarm.alarmType
    
    // Keyed on effectiveAlarmType, so a different forced type resets this value. The other
    // saveable fields are unkeyed and keep their first values even if initialAlarm changes later.
    val alarmType = rememberSaveable(effectiveAlarmType) { mutableStateOf(effectiveAlarmType) }
    val actionType = rememberSaveable { mutableStateOf(initialAlarm.actionType) }
    // Stored durations below 5 are raised to 5, for example 0 becomes 5, while 30 stays 30.
    val targetDurationSec = rememberSaveable { mutableIntStateOf(initialAlarm.targetDurationSec.coerceAtLeast(5)) }
    val failsafeEnabled = rememberSaveable { mutableStateOf(initialAlarm.failsafeEnabled) }

    val title = rememberSaveable { mutableStateOf(initialAlarm.title) }
    val contactName = rememberSaveable { mutableStateOf(initialAlarm.contactName) }
    val targetPhone = rememberSaveable { mutableStateOf(initialAlarm.targetPhone) }

    val hour = rememberSaveable { mutableIntStateOf(initialAlarm.hour) }
    val minute = rememberSaveable { mutableIntStateOf(initialAlarm.minute) }
    val lookbackHours = rememberSaveable { mutableIntStateOf(initialAlarm.lookbackHours) }
    val repeatType = rememberSaveable { mutableStateOf(initialAlarm.repeatType) }

    val referenceVideoPath = rememberSaveable { mutableStateOf(initialAlarm.referenceVideoPath) }
    val referenceMotionSignature = rememberSaveable { mutableStateOf(initialAlarm.referenceMotionSignature) }

    // Family and staff alarms always target a member of that group.
    val targetType = rememberSaveable {
        val mappedTargetType = when {
            // Family is tested before staff, so an alarm with type STAFF but targetType
            // FAMILY_MEMBER is mapped to FAMILY_MEMBER.
            effectiveAlarmType == "FAMILY" || effectiveAlarmType == "FAMILY_REMOTE" || initialAlarm.targetType == "FAMILY_MEMBER" -> "FAMILY_MEMBER"
            effectiveAlarmType == "STAFF" || effectiveAlarmType == "STAFF_ASSIGNED" || initialAlarm.targetType == "STAFF_MEMBER" -> "STAFF_MEMBER"
            else -> initialAlarm.targetType
        }
        mutableStateOf(mappedTargetType)
    }
    val targetDeviceId = rememberSaveable { mutableStateOf(initialAlarm.targetDeviceId) }
    val targetRecipientName = rememberSaveable { mutableStateOf(initialAlarm.targetRecipientName) }
    val taskNotes = rememberSaveable { mutableStateOf(initialAlarm.taskNotes) }
    val priority = rememberSaveable { mutableStateOf(initialAlarm.priority) }

    // These lists are plain remembered state rather than saveable, so they start empty and are
    // filled by the effect below.
    val familyMembers = remember { mutableStateOf<List<FamilyMemberEntity>>(emptyList()) }
    val staffDevices = remember { mutableStateOf<List<StaffDeviceEntity>>(emptyList()) }
    // Passed to the content as dismissed, and it also decides whether the auto-dismiss signal
    // stays armed.
    val hasDismissed = remember { mutableStateOf(false) }
    
    // Load the family and staff lists in the background; each failure is only logged.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        try {
            val repository = ParentalPreferencesRepository(context)
            // first() reads only the current session, so a later change of group code is not
            // picked up while the dialog is open.
            val session = repository.parentalSession.first()
            val activeGroupCode = session.groupCode
            
            val freshMembers = withContext(Dispatchers.IO) {
                loadFamilyMembers(activeGroupCode, db)
            }
            familyMembers.value = freshMembers
        } catch (e: Exception) {
            SafeLog.w(TAG, "The family list could not be read: " + e.message)
        }
        
        try {
            val freshStaff = withContext(Dispatchers.IO) {
                loadStaffDevices(db)
            }
            staffDevices.value = freshStaff
        } catch (e: Exception) {
            SafeLog.w(TAG, "The staff list could not be read: " + e.message)
        }
    }

    // These flags are recomputed on every recomposition from the live state, so edits made in the
    // content switch the layout. isFamily and isStaff are not mutually exclusive.
    val isFamily = alarmType.value == "FAMILY" || alarmType.value == "FAMILY_REMOTE" || targetType.value == "FAMILY_MEMBER"
    val isStaff = alarmType.value == "STAFF" || alarmType.value == "STAFF_ASSIGNED" || targetType.value == "STAFF_MEMBER"
    val isMeme = alarmType.value == "MEME_VIDEO" || alarmType.value == "MEME"
    val isVideoAction = alarmType.value == "VIDEO_ACTION"
    // True only when none of the four categories match, meaning the alarm type and target type hit
    // none of the strings above.
    val isNotVideoOrMeme = !(isFamily || isStaff || isMeme || isVideoAction)

    // The signal is armed only while hasDismissed is false. The same callback serves both the
    // dialog's dismiss request and the content's autoDismiss.
    val triggerDismiss = rememberAutoDismissSignal(!hasDismissed.value, 2000L, onDismiss)

    Dialog(onDismissRequest = triggerDismiss) {
        // Passing MutableState objects lets writes made in the content flow back into the flags
        // above. initialAlarm and isEditing are passed along unchanged.
        SmartAlarmDialogContent(
            s = forcedAlarmType,
            context = context,
            hour = hour,
            minute = minute,
            title = title,
            isFamily = isFamily,
            isStaff = isStaff,
            taskNotes = taskNotes,
            targetRecipientName = targetRecipientName,
            isMeme = isMeme,
            referenceVideoPath = referenceVideoPath,
            isNotVideoOrMeme = isNotVideoOrMeme,
            targetDurationSec = targetDurationSec,
            contactName = contactName,
            targetPhone = targetPhone,
            lookbackHours = lookbackHours,
            isSubCaregiver = isSubCaregiver,
            isVideoAction = isVideoAction,
            onSave = onSave,
            targetDeviceId = targetDeviceId,
            priority = priority,
            repeatType = repeatType,
            actionType = actionType,
            failsafeEnabled = failsafeEnabled,
            referenceMotionSignature = referenceMotionSignature,
            initialAlarm = initialAlarm,
            isEditing = isEditing,
            autoDismiss = triggerDismiss,
            alarmType = alarmType,
            targetType = targetType,
            dismissed = hasDismissed,
            familyMembers = familyMembers,
            staffDevices = staffDevices
        )
    }
}

/**
 * Needs a ColumnScope receiver so it can be placed inside the dialog's column. The launcher takes
 * a MIME type string and yields a Uri?, and its result is handled by whoever created it, not here.
 */
@Composable
private fun ColumnScope.SmartAlarmFields(
    urlState: androidx.compose.runtime.MutableState<String>,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>,
    otherState: androidx.compose.runtime.MutableState<Boolean>,
    context: Context
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Main Title Row
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "😂 Reel / Meme Video Source",
                modifier = Modifier.weight(1f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFFF6D00)
            )
        }

        Text(
            text = "Share any Instagram Reel, YouTube Short, or web video into WhoCaller, or paste the link below to wake up to it!",
            fontSize = 11.5.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Determine whether the source is a web link
        val isWebLink = urlState.value.startsWith("http://", ignoreCase = true) || urlState.value.startsWith("https://", ignoreCase = true)
        // Keyed on the current urlState value, so any outside change to the source rebuilds the
        // field's initial text. A local path such as "/storage/clip.mp4" gives isWebLink false, so
        // the field starts empty rather than showing the path as a link.
        val urlEditText = rememberSaveable(urlState.value) {
            androidx.compose.runtime.mutableStateOf(if (isWebLink) urlState.value else "")
        }

        // Typed edits go through onAddOrEditUrlChanged along with otherState and the isWebLink value from
        // this composition, so the field text and urlState are not written here directly.
        OutlinedTextField(
            value = urlEditText.value,
            onValueChange = { newVal ->
                onAddOrEditUrlChanged(isWebLink, otherState, urlEditText, urlState, newVal)
            },
            label = { Text("Paste Reel / YouTube Link", fontSize = 12.sp) },
            placeholder = { Text("https://instagram.com/reel/...", fontSize = 12.sp) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Link,
                    contentDescription = "URL Link",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFFFF6D00)
                )
            },
            trailingIcon = {
                IconButton(onClick = {
                    try {
                        // If the service is missing or not a ClipboardManager, the safe cast
                        // yields null, pastedText becomes null, and the user gets the "no web
                        // link" notice instead of a crash.
                        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        val pastedText = cb?.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
                        if (!pastedText.isNullOrBlank() && (pastedText.startsWith("http://", ignoreCase = true) || pastedText.startsWith("https://", ignoreCase = true))) {
                            // Both the field copy and urlState are written. Changing urlState also
                            // changes the rememberSaveable key, and the next composition shows the
                            // platform chip.
                            urlEditText.value = pastedText
                            urlState.value = pastedText
                            TronConsoleNotifier.notify(context, "Reel link pasted! 🔗")
                        } else {
                            TronConsoleNotifier.notify(context, "No web link found in clipboard")
                        }
                    } catch (e: Exception) {
                        // Any failure while reading the clipboard is only logged. No notice is
                        // shown and neither state is changed.
                        SafeLog.w("CallAlarmManagerDialog", "The clipboard could not be read: ${e.message}")
                    }
                }) {
                    Icon(Icons.Default.ContentPaste, contentDescription = "Paste Clipboard")
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.thumbnail
        )

        // The chip and CLEAR appear only for http/https sources, so a local file path never shows
        // them.
        if (isWebLink) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.chip,
                color = Color(0xFFFF6D00).copy(alpha = 0.15f),
                border = BorderStroke(1.dp, Color(0xFFFF6D00).copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val platformIcon = if (urlState.value.contains("instagram.com")) "📸 Instagram Reel Attached" else if (urlState.value.contains("youtu")) "▶️ YouTube Short Attached" else "🌐 Web Video Attached"
                        Text(
                            text = platformIcon,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFFF6D00)
                        )
                    }
                    // Clearing both states makes urlState blank. On the next composition isWebLink
                    // is false and no file exists, so the upload button replaces the chip.
                    TextButton(
                        onClick = {
                            urlState.value = ""
                            urlEditText.value = ""
                        },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("CLEAR", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // File picker for offline videos
        if (urlState.value.isNotBlank() && File(urlState.value).exists()) {
            // Reached only when urlState names an existing file. A web URL read as a file path
            // does not exist, so it skips this branch, and the else-if below is false for it, so
            // nothing shows there either.
            val file = File(urlState.value)
            // Converts bytes to binary megabytes, so 5,242,880 bytes gives 5.0. The text is
            // formatted with the default locale, so some devices show a comma as the decimal
            // separator.
            val fileSizeMB = file.length() / (1024.0 * 1024.0)
            val sizeLabel = String.format("%.1f MB", fileSizeMB)

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "🎬 ${file.name}",
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Size: $sizeLabel • Local Video Ready",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Reopens the picker filtered to video MIME types. The picked Uri goes to the
                // launcher's own callback, which must update urlState for this row to change.
                OutlinedButton(
                    onClick = { launcher.launch("video/*") },
                    modifier = Modifier.height(34.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text("CHANGE", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else if (!isWebLink) {
            // Shown when urlState is blank, or when it is neither a web link nor a path to an
            // existing file, such as a file that has since been deleted.
            OutlinedButton(
                onClick = { launcher.launch("video/*") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                shape = AppShape.thumbnail
            ) {
                // The icon and label share the accent colour used by the link field and chip.
                Icon(Icons.Default.VideoLibrary, contentDescription = "Video Lib", modifier = Modifier.size(18.dp), tint = Color(0xFFFF6D00))
                Spacer(modifier = Modifier.width(8.dp))
                Text("UPLOAD LOCAL VIDEO", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF6D00))
            }
        }
    }
}

/**
 * The editor sheet of AddOrEditSmartAlarmDialog: the kind chips (unless the caller forced a kind
 * or is a sub-caregiver), the title, the time, the repeat, and the fields of the chosen kind: call
 * target and lookback, family member, staff member with task and priority, reel source, or camera
 * action. Every field writes the state holders it is given, and each touch marks [dismissed] so
 * the auto-dismiss stays off. Save builds the alarm through saveAddOrEditAlarm.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SmartAlarmDialogContent(
    s: String?,
    context: Context,
    hour: MutableIntState,
    minute: MutableIntState,
    title: MutableState<String>,
    isFamily: Boolean,
    isStaff: Boolean,
    taskNotes: MutableState<String>,
    targetRecipientName: MutableState<String>,
    isMeme: Boolean,
    referenceVideoPath: MutableState<String>,
    isNotVideoOrMeme: Boolean,
    targetDurationSec: MutableIntState,
    contactName: MutableState<String>,
    targetPhone: MutableState<String>,
    lookbackHours: MutableIntState,
    isSubCaregiver: Boolean,
    isVideoAction: Boolean,
    onSave: (CallAlarmEntity) -> Unit,
    targetDeviceId: MutableState<String>,
    priority: MutableState<String>,
    repeatType: MutableState<String>,
    actionType: MutableState<String>,
    failsafeEnabled: MutableState<Boolean>,
    referenceMotionSignature: MutableState<String>,
    initialAlarm: CallAlarmEntity,
    isEditing: Boolean,
    autoDismiss: () -> Unit,
    alarmType: MutableState<String>,
    targetType: MutableState<String>,
    dismissed: MutableState<Boolean>,
    familyMembers: MutableState<List<FamilyMemberEntity>>,
    staffDevices: MutableState<List<StaffDeviceEntity>>
) {
    val pieces = ComposableSingletonsCallAlarmManagerDialog
    val showContactPicker = remember { mutableStateOf(false) }
    // A picked video is copied into the app's files, so the alarm can play it after the picker's
    // grant has lapsed.
    val videoLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            dismissed.value = true
            copyPickedVideo(context, uri)?.let { referenceVideoPath.value = it }
                ?: TronConsoleNotifier.notify(context, "That video could not be read")
        }
    }
    val accent = if (isFamily) PinkLight else if (isStaff) GreenLight else if (isMeme) Color(0xFFFF6D00) else if (isVideoAction) VideoActionPurple else BlueLight
    val canSave = title.value.isNotBlank() && (!isFamily || targetPhone.value.isNotBlank()) &&
        (!isStaff || targetRecipientName.value.isNotBlank())

    Surface(shape = AppShape.sheet, color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isEditing) "Edit Alarm" else "New Alarm",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = AppTokens.Type.titleLg,
                    color = accent
                )
                IconButton(onClick = autoDismiss, content = pieces.editorCloseIcon)
            }

            if (s == null && !isSubCaregiver) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        "CALL" to "⏰ Call", "VIDEO_ACTION" to "📹 Video", "MEME_VIDEO" to "🎬 Reels",
                        "FAMILY_REMOTE" to "🛡️ Family", "STAFF_ASSIGNED" to "💼 Staff"
                    ).forEach { (kind, label) ->
                        SmartAlarmChip(label, alarmType.value == kind, accent) {
                            dismissed.value = true
                            alarmType.value = kind
                            targetType.value = when (kind) {
                                "FAMILY_REMOTE" -> "FAMILY_MEMBER"
                                "STAFF_ASSIGNED" -> "STAFF_MEMBER"
                                else -> "SELF"
                            }
                        }
                    }
                }
            }

            OutlinedTextField(
                value = title.value,
                onValueChange = { dismissed.value = true; onTitleChanged(it, title) },
                label = pieces.alarmPurposeLabel,
                placeholder = pieces.alarmPurposePlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Surface(
                modifier = Modifier.fillMaxWidth().clickable { showTimePicker(context, dismissed, hour, minute) },
                shape = AppShape.thumbnail,
                color = accent.copy(alpha = 0.1f)
            ) {
                Column { alarmTimeRow(isFamily, isStaff, isMeme, isVideoAction, hour, minute) }
            }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("DAILY", "WEEKDAYS", "WEEKENDS", "ONCE").forEach { repeat ->
                    SmartAlarmChip(repeat.lowercase().replaceFirstChar { it.uppercase() }, repeatType.value == repeat, accent) {
                        dismissed.value = true
                        repeatType.value = repeat
                    }
                }
            }

            when {
                isFamily -> {
                    Text("Family member", fontWeight = FontWeight.SemiBold, fontSize = AppTokens.Type.labelMd)
                    if (familyMembers.value.isEmpty()) {
                        Text("No family members are linked yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm)
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        familyMembers.value.forEach { member ->
                            SmartAlarmChip(member.memberName, targetDeviceId.value == "${member.groupCode}_${member.id}", accent) {
                                fillFromMember(member, dismissed, targetRecipientName, targetDeviceId, targetPhone, title)
                            }
                        }
                    }
                    OutlinedTextField(
                        value = taskNotes.value,
                        onValueChange = { dismissed.value = true; onNoteChanged(it, taskNotes) },
                        label = { Text("Note for them (optional)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                isStaff -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        staffDevices.value.forEach { staff ->
                            SmartAlarmChip(staff.staffName, targetDeviceId.value == staff.deviceId, accent) {
                                fillFromStaff(staff, dismissed, targetRecipientName, targetDeviceId, targetPhone)
                            }
                        }
                    }
                    OutlinedTextField(
                        value = targetRecipientName.value,
                        onValueChange = { dismissed.value = true; targetRecipientName.value = it },
                        label = pieces.staffNameLabel,
                        placeholder = pieces.staffNamePlaceholder,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = taskNotes.value,
                        onValueChange = { dismissed.value = true; onNoteChanged(it, taskNotes) },
                        label = pieces.workAssignmentLabel,
                        placeholder = pieces.workAssignmentPlaceholder,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("NORMAL", "HIGH", "URGENT").forEach { level ->
                            SmartAlarmChip(level, priority.value == level, accent) {
                                dismissed.value = true
                                priority.value = level
                            }
                        }
                    }
                }
                isMeme -> SmartAlarmFields(referenceVideoPath, videoLauncher, dismissed, context)
                isVideoAction -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("PRAYING" to "🤲 Prayer", "EXERCISING" to "🏋️ Workout", "STUDYING" to "📖 Quran/Read", "MEDITATING" to "🧘 Mindful").forEach { (key, label) ->
                            SmartAlarmChip(label, actionType.value == key, accent) {
                                dismissed.value = true
                                actionType.value = key
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Camera Duration:", fontSize = AppTokens.Type.labelMd)
                        listOf(1, 2, 15, 45).forEach { mins ->
                            SmartAlarmChip("${mins}m", targetDurationSec.intValue == mins * 60, accent) {
                                dismissed.value = true
                                targetDurationSec.intValue = mins * 60
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Failsafe ring if the camera cannot verify", modifier = Modifier.weight(1f), fontSize = AppTokens.Type.labelMd)
                        Switch(checked = failsafeEnabled.value, onCheckedChange = { dismissed.value = true; failsafeEnabled.value = it })
                    }
                }
                isNotVideoOrMeme -> {
                    OutlinedTextField(
                        value = contactName.value,
                        onValueChange = { dismissed.value = true; contactName.value = it },
                        label = pieces.contactNameLabel,
                        trailingIcon = { IconButton(onClick = { showContactPicker.value = true }, content = pieces.pickContactIcon) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = targetPhone.value,
                        onValueChange = { dismissed.value = true; targetPhone.value = it },
                        label = pieces.simulatePhoneNumberLabel,
                        trailingIcon = { IconButton(onClick = { showContactPicker.value = true }, content = pieces.pickContactSearchIcon) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    TextButton(onClick = { dismissed.value = true; showContactPicker.value = true }, content = pieces.pickFromPhonebookRow)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Skip if called in the last:", fontSize = AppTokens.Type.labelMd)
                        listOf(1, 6, 12, 24).forEach { hours ->
                            SmartAlarmChip("${hours}h", lookbackHours.intValue == hours, accent) {
                                dismissed.value = true
                                lookbackHours.intValue = hours
                            }
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = autoDismiss) { Text(stringResource(android.R.string.cancel)) }
                Spacer(Modifier.width(8.dp))
                Button(
                    enabled = canSave,
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                    onClick = {
                        dismissed.value = true
                        saveAddOrEditAlarm(
                            canSave, isFamily, isStaff, isMeme, isVideoAction, onSave, isNotVideoOrMeme, initialAlarm,
                            title, targetDeviceId, targetRecipientName, taskNotes, priority, contactName, targetPhone,
                            hour, minute, repeatType, lookbackHours, referenceVideoPath, targetDurationSec,
                            failsafeEnabled, actionType, referenceMotionSignature
                        )
                    }
                ) { Text(if (isEditing) "Save Changes" else "Save Alarm", fontWeight = FontWeight.Bold) }
            }
        }
    }

    if (showContactPicker.value) {
        UniversalContactPickerDialog(
            onDismiss = { showContactPicker.value = false },
            onContactSelected = { name, phone ->
                contactName.value = name
                targetPhone.value = phone
                showContactPicker.value = false
            }
        )
    }
}

/** One selectable chip of the alarm editor, filled with [accent] while [selected]. */
@Composable
private fun SmartAlarmChip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = AppShape.chip,
        color = if (selected) accent else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.Bold,
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Copies a picked video into files/alarm_videos and gives its path, or null when it can't be read. */
private fun copyPickedVideo(context: Context, uri: Uri): String? = try {
    val dir = File(context.filesDir, "alarm_videos").apply { mkdirs() }
    val target = File(dir, "alarm_${System.currentTimeMillis()}.mp4")
    context.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
        ?.let { target.absolutePath }
} catch (e: Exception) {
    SafeLog.w(TAG, "The picked video could not be copied: ${e.message}")
    null
}

/** The family members of [groupCode], or every stored member while no circle is joined. */
private suspend fun loadFamilyMembers(groupCode: String, db: WhoCallerDatabase): List<FamilyMemberEntity> =
    if (groupCode.isBlank()) db.parentalDao().getAllFamilyMembersList()
    else db.parentalDao().getFamilyMembersInGroupOnce(groupCode)

private suspend fun loadStaffDevices(db: WhoCallerDatabase): List<StaffDeviceEntity> =
    db.staffDeviceDao().getAllStaffDevicesList()

/** Stores a changed alarm and arms it again, off the main thread. */
private fun updateAndRearm(context: Context, database: WhoCallerDatabase, alarm: CallAlarmEntity) {
    WhoCallerDatabase.applicationScope.launch {
        try {
            database.callAlarmDao().updateAlarm(alarm)
            if (alarm.isEnabled) com.example.util.CallAlarmScheduler.scheduleAlarm(context, alarm)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The alarm change could not be saved: ${e.message}")
        }
    }
}

/** The one-line jibes shown under a meme alarm's play row. */
private object MemeAlarmScheduler {
    private val roastMessages = listOf(
        "Rise and shine, snooze champion!",
        "Your bed called. It says let go.",
        "Alarm #3 and still horizontal?",
        "Legends wake up. Be one today.",
        "The day started without you. Catch up!"
    )

    fun getRandomRoastMessage(): String = roastMessages.random()
}

// The call_alarms table keeps no snooze, schedule-window, acknowledgement or prediction columns,
// so the list reads these as "none" and their extra lines stay hidden.
private val CallAlarmEntity.ringScheduleDays: Int get() = 0
private val CallAlarmEntity.snoozeCount: Int get() = 0
private val CallAlarmEntity.totalSnoozeDelayMinutes: Int get() = 0
private val CallAlarmEntity.personalizedDelayMinutes: Int get() = 0
private val CallAlarmEntity.probabilityWakeWithinHour: Double get() = 0.0
private val CallAlarmEntity.smartAcknowledged: Int get() = 0
private val CallAlarmEntity.aiSource: String get() = ""
