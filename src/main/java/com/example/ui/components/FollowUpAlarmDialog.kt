/*
 * Shows a full-width dialog for scheduling a follow-up reminder about a call to one phone number.
 * It works out a display name and formatted number, then keeps the chosen label, note, repeat and
 * vibrate flags, quick-set choice and alarm time as Compose state. All of that state, the database
 * and the callbacks go to FollowUpAlarmDialogContent, which reads and changes the state objects
 * directly. Every dismissal goes through the auto-dismiss signal, which gets !hasAlarm.value as
 * its enable flag.
 */
package com.example.ui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.PinkLight
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerTheme
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.CallerAvatarHelper
import com.example.util.OneShotAction
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi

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

    // Date and time picker handlers
    val onConfirmAction = remember(hasAlarm, context, selectedQuickSet) {
        { pickDate(context, hasAlarm, alarmTime, selectedQuickSet) }
    }
    val onCancelAction = remember(hasAlarm, context, selectedQuickSet) {
        { pickTime(context, hasAlarm, alarmTime, selectedQuickSet) }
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


/*
 * Builds the follow-up alarm sheet that sits over a dimmed scrim, plus the handlers that set its
 * alarm time. All screen state lives in MutableState holders passed in by the caller, and small
 * read and write helpers wrap each one. followUpAlarmPanel frames the sheet and passes every
 * holder and callback down to followUpAlarmContent. setTimingPreset, pickDate and pickTime each
 * set the custom flag and put a new Calendar into alarmTimestamp. Presets compute the time from
 * the current clock, while the pickers start from the stored time and change only the date or only
 * the hour and minute.
 */
/**
 * Thin accessors over the shared holders, so a composable that reads through them observes the
 * current value of that state.
 */
internal fun readLabel(state: MutableState<String>): String = state.value
private fun readText(state: MutableState<String>): String = state.value

private fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readRepeat(state: MutableState<Boolean>): Boolean = state.value
private fun writeRepeat(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readDateTime(state: MutableState<Calendar>): Calendar = state.value
private fun writeDateTime(state: MutableState<Calendar>, value: Calendar) { state.value = value }
private fun writeText(state: MutableState<String>, value: String) { state.value = value }

private fun readPreset(state: MutableState<String>): String = state.value
private fun readCustom(state: MutableState<Boolean>): Boolean = state.value
private fun writeCustom(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Dimmed full-screen scrim with the alarm sheet centred on it.
@Composable
private fun followUpAlarmPanel(
    isTronStyle: Boolean,
    isEditing: MutableState<Boolean>,
    alarmTimestamp: MutableState<Calendar>,
    onDismiss: () -> Unit,
    number: String,
    name: String,
    options: List<Any?>,
    selectedPreset: MutableState<String>,
    isRepeating: MutableState<Boolean>,
    isCustom: MutableState<Boolean>,
    showDatePicker: () -> Unit,
    showTimePicker: () -> Unit,
    dateFormat: SimpleDateFormat,
    timeFormat: SimpleDateFormat,
    customLabel: MutableState<String>,
    noteText: MutableState<String>,
    categorySelection: String,
    context: Context,
    db: WhoCallerDatabase,
    ringAlarmOn: MutableState<Boolean>,
    onSaved: (String?) -> Unit
) {
    // The 14 by 24 dp padding keeps the sheet off the screen edges, and centring places it in the
    // middle of the 65 percent black scrim.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.65f))
            .padding(horizontal = 14.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center
    ) {
                // In the Tron style the surface colour and border are transparent, so only the
                // tronRadiantPlate modifier draws the frame. The 680 dp cap limits how tall the
                // sheet can grow.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .heightIn(max = 680.dp)
                        .then(
                            if (isTronStyle) Modifier.tronRadiantPlate(
                                radius = 16.dp,
                                backgroundColor = TronSurface,
                                baseBorderColor = TronGold,
                                highlightBorderColor = TronGoldBright,
                                sweepColor = TronRed
                            ) else Modifier
                        ),
                    shape = if (isTronStyle) TronCutShape(cut = 16.dp) else AppShape.sheet,
                    color = if (isTronStyle) Color.Transparent else MaterialTheme.colorScheme.surface,
                    tonalElevation = 6.dp,
                    shadowElevation = 10.dp,
                    border = BorderStroke(
                        1.dp,
                        if (isTronStyle) Color.Transparent else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                ) {
                    followUpAlarmContent(
                        isTronStyle = isTronStyle,
                        isEditing = isEditing,
                        alarmTimestamp = alarmTimestamp,
                        onDismiss = onDismiss,
                        number = number,
                        name = name,
                        options = options,
                        selectedPreset = selectedPreset,
                        isRepeating = isRepeating,
                        isCustom = isCustom,
                        showDatePicker = showDatePicker,
                        showTimePicker = showTimePicker,
                        dateFormat = dateFormat,
                        timeFormat = timeFormat,
                        customLabel = customLabel,
                        noteText = noteText,
                        categorySelection = categorySelection,
                        context = context,
                        db = db,
                        ringAlarmOn = ringAlarmOn,
                        onSaved = onSaved
                    )
                }
            }
}

/**
 * Stores the chosen preset key, then derives the alarm time from the moment of the call rather
 * than from the time already stored.
 */
private fun setTimingPreset(
    isCustom: MutableState<Boolean>,
    selectedPreset: MutableState<String>,
    alarmTimestamp: MutableState<Calendar>,
    presetKey: String
) {
    writeCustom(isCustom, true)
    writeText(selectedPreset, presetKey)

    val cal = Calendar.getInstance()
    // Local helper that moves the calendar to an exact clock time on its current day and sets the
    // seconds to zero.
    fun applyTime(hour: Int, minute: Int) {
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
    }
    // Calendar.add rolls over into the next hour or day as needed, so 15min at 23:50 gives 00:05
    // on the following day. For tomorrow_3pm at 22:40, the day is advanced first and then the
    // clock is set to 15:00:00. A key not listed here leaves the time at the moment of the call.
    when (presetKey) {
        "15min" -> cal.add(Calendar.MINUTE, 15)
        "30min" -> cal.add(Calendar.MINUTE, 30)
        "1hr" -> cal.add(Calendar.HOUR_OF_DAY, 1)
        "3hr" -> cal.add(Calendar.HOUR_OF_DAY, 3)
        "tomorrow_10am" -> { cal.add(Calendar.DAY_OF_YEAR, 1); applyTime(10, 0) }
        "tomorrow_3pm" -> { cal.add(Calendar.DAY_OF_YEAR, 1); applyTime(15, 0) }
    }
    writeDateTime(alarmTimestamp, cal)
}

private fun pickDate(
    context: Context,
    isCustom: MutableState<Boolean>,
    alarmTimestamp: MutableState<Calendar>,
    selectedPreset: MutableState<String>
) {
    writeCustom(isCustom, true)
    // Seeds the dialog with the stored date.
    val cal = readDateTime(alarmTimestamp)
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val newCal = readDateTime(alarmTimestamp).clone() as Calendar
            // The dialog's month is zero based like Calendar.MONTH, so it passes straight through,
            // and the time of day is left unchanged.
            newCal.set(Calendar.YEAR, year)
            newCal.set(Calendar.MONTH, month)
            newCal.set(Calendar.DAY_OF_MONTH, day)
            writeDateTime(alarmTimestamp, newCal)
            // Any manual edit replaces the preset key with custom.
            writeText(selectedPreset, "custom")
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH)
    ).show()
}

private fun pickTime(
    context: Context,
    isCustom: MutableState<Boolean>,
    alarmTimestamp: MutableState<Calendar>,
    selectedPreset: MutableState<String>
) {
    writeCustom(isCustom, true)
    val cal = readDateTime(alarmTimestamp)
    // The false flag opens the picker with a 12 hour clock.
    TimePickerDialog(
        context,
        { _, hour, minute ->
            val newCal = readDateTime(alarmTimestamp).clone() as Calendar
            // Only the hour and minute change. The date and seconds carry over from the stored
            // calendar, so picking 9:30 against a stored 16:00 gives 09:30 on that same day.
            newCal.set(Calendar.HOUR_OF_DAY, hour)
            newCal.set(Calendar.MINUTE, minute)
            writeDateTime(alarmTimestamp, newCal)
            writeText(selectedPreset, "custom")
        },
        cal.get(Calendar.HOUR_OF_DAY),
        cal.get(Calendar.MINUTE),
        false
    ).show()
}


/*
 * Holds two click handlers and a date-display row. The handlers only write into MutableState
 * holders that the caller passes in, so the caller owns all the state and sees each change on its
 * next recomposition. FollowUpDateRow reads the Calendar state and a caller-supplied
 * SimpleDateFormat to show the chosen date. Its highlighted flag switches between TronType and
 * Material styling.
 */
// Raises the flag and stores the clicked label as the current text.
private fun onPresetLabelClick(
    label: String,
    flagState: MutableState<Boolean>,
    textState: MutableState<String>
) {
    flagState.value = true
    // The flag is raised on every click, even when the label is already current. Clicking the same
    // label again rewrites equal values, so the state is unchanged after the first click.
    textState.value = label
}

/**
 * Forwards a timing preset click to setTimingPreset with the same three states, moving the preset
 * string to the last argument.
 */
private fun onTimingPresetClick(
    preset: String,
    presetFlag: MutableState<Boolean>,
    timeState: MutableState<String>,
    calendarState: MutableState<Calendar>
) {
    setTimingPreset(presetFlag, timeState, calendarState, preset)
}

// Card content showing the currently selected follow-up date.
@Composable
private fun ColumnScope.FollowUpDateRow(
    highlighted: Boolean,
    dateFormat: SimpleDateFormat,
    calendarState: MutableState<Calendar>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The tint is gold when highlighted and the theme's primary color otherwise. The same flag
        // also picks both text styles below.
        TronIcon(imageVector = Icons.Default.CalendarToday, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (highlighted) TronGold else MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(6.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("DATE", color = MaterialTheme.colorScheme.onSurfaceVariant, style = if (highlighted) TronType.hudCaption.copy(fontSize = 9.sp.fluid()) else MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp.fluid()))
            // Compose tracks only the read of calendarState.value, so the text refreshes when a
            // new Calendar is assigned; changing the held Calendar in place does not by itself
            // signal a change. One line with an ellipsis keeps long formats from widening the row.
            Text(dateFormat.format(calendarState.value.time), color = MaterialTheme.colorScheme.onSurface, style = if (highlighted) TronType.displayName.copy(fontSize = 12.sp.fluid()) else MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp.fluid(), fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}


/*
 * Renders a one-row time summary as an extension on ColumnScope, so it can only be called from
 * inside a Column's content. The caller supplies both the shared MutableState<Calendar> and the
 * SimpleDateFormat, and the shown time text comes from reading that state and
 * formatting its time. A single useTronStyle flag switches the icon tint and both text styles
 * together.
 */
// Draws the time row of the follow-up card: a clock icon, the "TIME" caption,
// and the formatted selected time, styled for either the Tron or the Material theme.
@Composable
private fun ColumnScope.followUpTimeContent(
    useTronStyle: Boolean,
    format: SimpleDateFormat,
    state: MutableState<Calendar>
) {
                // The row spans the full width with 10dp padding on every side, and vertical
                // centring lines the 16dp icon up with the two-line text column beside it.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon is decorative, so it has no content description; its tint is gold
                    // in Tron style and the theme primary colour otherwise.
                    TronIcon(Icons.Default.AccessTime, null, modifier = Modifier.size(16.dp), tint = if (useTronStyle) TronGold else MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(6.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both theme branches set the caption to 9sp through fluid, so only the
                        // base text style differs between them.
                        Text("TIME",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = if (useTronStyle) TronType.hudCaption.copy(fontSize = fluid(9.sp))
                                    else MaterialTheme.typography.labelSmall.copy(fontSize = fluid(9.sp))
                        )
                        // The value is 12sp in both branches, and the Material branch adds bold
                        // explicitly. One line with an ellipsis keeps a long formatted string from
                        // wrapping the row.
                        Text(
                            text = format.format(state.value.time),
                            color = MaterialTheme.colorScheme.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = if (useTronStyle) TronType.displayName.copy(fontSize = fluid(12.sp))
                                    else MaterialTheme.typography.bodyMedium.copy(fontSize = fluid(12.sp), fontWeight = FontWeight.Bold)
                        )
                    }
                }

}


/*
 * Renders the two option toggles of the follow-up alarm dialog as a stateless composable, with all
 * state owned by the caller and passed in as MutableState holders. Each switch reads its value
 * through a helper and writes back through a setter, so any composable reading the same holder
 * recomposes. Every toggle first flags the dialog as dirty and then stores the new option value.
 * The isActive flag switches both rows between the TronType styles with the gold icon tint and the
 * stock Material typography and theme colors.
 */
/*
 * Draws the options block of the follow-up alarm dialog: the calendar sync row and the
 * ring alarm row, each with an icon, two labels and a switch, separated by a divider.
 * Toggling either switch also marks the dialog as changed.
 */
@Composable
private fun FollowUpAlarmOptions(
    dirty: MutableState<Boolean>,
    calendarBlocked: MutableState<Boolean>,
    isActive: Boolean,
    ringAlarmOn: MutableState<Boolean>
) {
    // Both option rows share this padded column, so their left edges line up, with the divider
    // between them.
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        // Calendar sync
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the icon and labels take the width the switch leaves over, so a long
            // label wraps instead of pushing the switch out of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null contentDescription makes the icon decorative, so screen readers skip it
                // and the text labels below carry the meaning.
                TronIcon(
                    imageVector = Icons.Default.EventNote,
                    contentDescription = null,
                    tint = if (isActive) TronGold else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    // The title is 12 sp in either mode; only the base style changes with
                    // isActive, and the inactive branch adds bold.
                    Text(
                        "Block on System Calendar",
                        style = if (isActive) TronType.hudLabel.copy(fontSize = 12.sp.fluid()) else MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        "Sync schedule to Google Calendar / Device Calendar",
                        style = if (isActive) TronType.meta.copy(fontSize = 10.sp.fluid()) else MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The checked value is read straight from the holder
            // directly, so the switch shows whatever that holder holds.
            Switch(
                checked = calendarBlocked.value,
                onCheckedChange = { checked ->
                    dirty.value = true
                    calendarBlocked.value = checked
                }
            )
        }

        // The outlineVariant color at 0.25f alpha shows the divider at a quarter of its normal
        // opacity.
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

        // Alarm ring
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // In inactive mode this icon uses PinkLight, not the theme primary, which sets it
                // apart from the calendar icon; in active mode both icons are gold.
                TronIcon(
                    imageVector = Icons.Default.Alarm,
                    contentDescription = null,
                    tint = if (isActive) TronGold else PinkLight,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column {
                    Text(
                        "Ring Alarm Across Calling UI",
                        style = if (isActive) TronType.hudLabel.copy(fontSize = 12.sp.fluid()) else MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold, fontSize = 12.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The subtitle matches the calendar row's pairing of the meta style and
                    // bodySmall at 10 sp, so the two rows stay visually alike.
                    Text(
                        "High-priority alarm HUD with 1-tap call & WhatsApp",
                        style = if (isActive) TronType.meta.copy(fontSize = 10.sp.fluid()) else MaterialTheme.typography.bodySmall.copy(fontSize = 10.sp.fluid()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // As with the calendar switch, the dirty flag is set before the ring alarm value, and
            // both writes go to caller-owned holders.
            Switch(
                checked = ringAlarmOn.value,
                onCheckedChange = { checked ->
                    dirty.value = true
                    ringAlarmOn.value = checked
                }
            )
        }
    }
}


/**
 * The body of FollowUpAlarmDialog: frames the sheet through followUpAlarmPanel and, when the user
 * saves, builds the one-time call alarm for this caller, closes the dialog and hands the alarm to
 * scheduleFollowUp, which stores it, rings it when asked and adds the calendar event.
 * [isRepeating] holds the calendar choice and [isVibrating] the ring choice; both start on.
 */
@Composable
private fun FollowUpAlarmDialogContent(
    isTron: Boolean,
    hasAlarm: MutableState<Boolean>,
    note: MutableState<String>,
    onDismiss: () -> Unit,
    displayName: String,
    numberDisplay: String,
    followUpLabels: List<String>,
    selectedLabel: MutableState<String>,
    selectedQuickSet: MutableState<String>,
    alarmTime: MutableState<Calendar>,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    dateFormat: SimpleDateFormat,
    timeFormat: SimpleDateFormat,
    isRepeating: MutableState<Boolean>,
    isVibrating: MutableState<Boolean>,
    targetPhoneNumber: String,
    context: Context,
    db: WhoCallerDatabase,
    onSave: ((CallAlarmEntity) -> Unit)?
) {
    followUpAlarmPanel(
        isTronStyle = isTron,
        isEditing = hasAlarm,
        alarmTimestamp = alarmTime,
        onDismiss = onDismiss,
        number = numberDisplay,
        name = displayName,
        options = followUpLabels,
        selectedPreset = selectedQuickSet,
        isRepeating = isRepeating,
        isCustom = hasAlarm,
        showDatePicker = onConfirm,
        showTimePicker = onCancel,
        dateFormat = dateFormat,
        timeFormat = timeFormat,
        customLabel = selectedLabel,
        noteText = note,
        categorySelection = "SMART_CALL_FOLLOW_UPS",
        context = context,
        db = db,
        ringAlarmOn = isVibrating,
        onSaved = { noteText ->
            val reason = selectedLabel.value
            // A blank note falls back to a generated sentence, e.g. "Follow-up regarding
            // 📋 Send Quotation / Proposal with Ann (98765 43210)".
            val finalNotes = noteText?.takeIf { it.isNotBlank() }
                ?: "Follow-up regarding $reason with $displayName ($numberDisplay)"
            val at = alarmTime.value
            val entity = CallAlarmEntity(
                title = "$reason: $displayName",
                contactName = displayName,
                targetPhone = targetPhoneNumber,
                hour = at.get(Calendar.HOUR_OF_DAY),
                minute = at.get(Calendar.MINUTE),
                repeatType = "ONCE",
                alarmType = "CALL",
                taskNotes = finalNotes
            )
            TronConsoleNotifier.notify(context, "Your follow-up is set for ${timeFormat.format(at.time)}")
            onDismiss()
            WhoCallerDatabase.applicationScope.launch {
                scheduleFollowUp(
                    entity, context, displayName, db, isVibrating, isRepeating, targetPhoneNumber,
                    finalNotes, at.timeInMillis, selectedQuickSet, onSave
                )
            }
        }
    )
}

/**
 * The sheet's content: who the follow-up is for, the objective chips, the timing presets, the date
 * and time cards that open the platform pickers, the note, the calendar and ring options, and the
 * save row. Every choice marks [isEditing] so the auto-dismiss stays off; Save hands the note to
 * [onSaved].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun followUpAlarmContent(
    isTronStyle: Boolean,
    isEditing: MutableState<Boolean>,
    alarmTimestamp: MutableState<Calendar>,
    onDismiss: () -> Unit,
    number: String,
    name: String,
    options: List<Any?>,
    selectedPreset: MutableState<String>,
    isRepeating: MutableState<Boolean>,
    isCustom: MutableState<Boolean>,
    showDatePicker: () -> Unit,
    showTimePicker: () -> Unit,
    dateFormat: SimpleDateFormat,
    timeFormat: SimpleDateFormat,
    customLabel: MutableState<String>,
    noteText: MutableState<String>,
    categorySelection: String,
    context: Context,
    db: WhoCallerDatabase,
    ringAlarmOn: MutableState<Boolean>,
    onSaved: (String?) -> Unit
) {
    val accent = if (isTronStyle) TronGold else MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(imageVector = Icons.Default.EventAvailable, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Schedule Follow-Up", fontWeight = FontWeight.Bold, fontSize = 16.sp.fluid(), color = MaterialTheme.colorScheme.onSurface)
                Text("$name · $number", fontSize = 12.sp.fluid(), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close") }
        }

        Text("OBJECTIVE", fontSize = 10.sp.fluid(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.map { it.toString() }.forEach { label ->
                FilterChip(
                    selected = customLabel.value == label,
                    onClick = { onPresetLabelClick(label, isEditing, customLabel) },
                    label = { Text(label, fontSize = 11.sp.fluid()) }
                )
            }
        }

        Text("REMIND ME", fontSize = 10.sp.fluid(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "15min" to "15 min", "30min" to "30 min", "1hr" to "1 hr", "3hr" to "3 hr",
                "tomorrow_10am" to "Tomorrow 10 AM", "tomorrow_3pm" to "Tomorrow 3 PM"
            ).forEach { (key, label) ->
                FilterChip(
                    selected = selectedPreset.value == key,
                    onClick = { onTimingPresetClick(key, isCustom, selectedPreset, alarmTimestamp) },
                    label = { Text(label, fontSize = 11.sp.fluid()) }
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedCard(onClick = showDatePicker, modifier = Modifier.weight(1f)) {
                FollowUpDateRow(isTronStyle, dateFormat, alarmTimestamp)
            }
            OutlinedCard(onClick = showTimePicker, modifier = Modifier.weight(1f)) {
                followUpTimeContent(isTronStyle, timeFormat, alarmTimestamp)
            }
        }

        OutlinedTextField(
            value = noteText.value,
            onValueChange = { isEditing.value = true; noteText.value = it },
            label = { Text("Note (optional)") },
            modifier = Modifier.fillMaxWidth()
        )

        FollowUpAlarmOptions(isEditing, isRepeating, isTronStyle, ringAlarmOn)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) { Text("Cancel") }
            Button(
                onClick = { onSaved(noteText.value) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Set Follow-Up", fontWeight = FontWeight.Bold)
            }
        }
        Text(
            OneShotAction.pricePhrase(categorySelection, "reminder created"),
            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
