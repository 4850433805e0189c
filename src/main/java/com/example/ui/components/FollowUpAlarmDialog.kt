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
 * Shows a full-width modal dialog where the user schedules a follow-up for one caller, with
 * objective chips, reminder preset chips, date and time cards backed by the platform pickers, a
 * free-text note and two switches. Every choice lives in remembered Compose state local to this
 * function, and the only value handed out is the note string given to onConfirm, after which
 * onBack runs. The optional caller log seeds the starting objective and note once, on first
 * composition. One timestamp, datePickedStart, is shared by the presets, both pickers and both
 * cards, so whichever of them wrote last decides what the cards show. Shapes, fonts and colors
 * branch throughout between the Tron theme and the default Material look.
 */
/**
 * Follow-up scheduler dialog.
 * Lets the user pick an objective, a reminder time and a note for a caller,
 * and choose whether to block calendar time and ring an in-app alarm.
 */
@Composable
fun FollowUpAlarmDialog(
    callerName: String,
    callerNumber: String,
    callerLog: com.example.data.db.CallerLog? = null,
    onBack: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The Context is needed to construct the platform DatePickerDialog and TimePickerDialog, which
    // are shown imperatively from the lambdas below rather than composed.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The theme is read on every composition, so switching themes recomposes the dialog and every
    // isTron branch below picks the other shapes, fonts and colors.
    val isTron = WhoCallerThemeStyle.isTron()

    // Pre-select default parameters based on call recency and spam score
    val isRecentRisky = callerLog != null &&
            callerLog.spamScore > 50 &&
            (System.currentTimeMillis() - callerLog.lastCalledAt) < (5 * 60 * 60 * 1000L) // under 5 hours

    // The check above needs a log with spamScore strictly above 50 and a last call less than
    // 18,000,000 ms (5 × 60 × 60 × 1000, five hours) ago. For example, score 60 with a call
    // 7,200,000 ms (two hours) ago gives "Initiate Call-Back", while score exactly 50, a call six
    // hours ago or a null log gives "Extended Business Call". Both strings are entries of
    // durations, so the matching chip starts out selected.
    val defaultChoice = if (isRecentRisky) "Initiate Call-Back" else "Extended Business Call"

    // The note field opens pre-filled with the default objective string. remember has no key, so
    // if callerLog or the clock later changes the risk result, the note keeps its first value.
    var noteText by remember { mutableStateOf(defaultChoice) }
    // Mark as focused if defaulted to auto-call-back so it sits as actionable
    var isNoteFocused by remember { mutableStateOf(isRecentRisky) }

    // Chip selection is plain string equality against the durations entries. The default and the
    // list strings must stay identical, or no chip shows as selected. Tapping a chip changes only
    // this value and never rewrites noteText.
    var selectedDuration by remember { mutableStateOf(defaultChoice) }

    // Captured once, so datePickedStart starts at the moment the dialog first composed.
    val calendar = remember { Calendar.getInstance() }
    // "None" matches no preset key, so no reminder chip is highlighted until one is tapped. The
    // date and time pickers do not reset this value, so a tapped chip stays highlighted after
    // either picker changes datePickedStart.
    var selectedReminder by remember { mutableStateOf("None") }

    // Reminder time shown on the date and time cards
    var datePickedStart by remember { mutableStateOf(calendar.timeInMillis) }

    // Both switches start on and change only through their own Switch rows further down.
    var blockCalendar by remember { mutableStateOf(true) }
    var ringAlarm by remember { mutableStateOf(true) }

    // List order sets the left-to-right chip order. The list is rebuilt on every recomposition,
    // which is harmless because it is only iterated.
    val durations = listOf("Spam Verification", "Quick Pitch", "Extended Business Call", "Initiate Call-Back")

    // Both formatters are built once with the default locale at first composition. "MMM dd" shows
    // a short month and a two-digit day without a year. "hh:mm a" is 12-hour with a marker, so
    // 15:05 renders as "03:05 PM".
    val dateFormat = remember { SimpleDateFormat("MMM dd", Locale.getDefault()) }
    val timeFormat = remember { SimpleDateFormat("hh:mm a", Locale.getDefault()) }

    // The picker opens on the currently stored date. In the callback, cal.set(year, month, day)
    // replaces only the date fields, so the hour, minute, seconds and milliseconds already in
    // datePickedStart carry over. The month is zero-based, as Calendar and the picker both use it.
    val pickDate: () -> Unit = {
        val cal = Calendar.getInstance().apply { timeInMillis = datePickedStart }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                cal.set(year, month, day)
                // Writing this state recomposes the date and time cards with the new value.
                datePickedStart = cal.timeInMillis
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
    // This mirrors pickDate for the time of day. It keeps the stored date and replaces only the
    // hour and minute, and the false argument asks for the 12-hour picker, matching the "hh:mm a"
    // card.
    val pickTime: () -> Unit = {
        val cal = Calendar.getInstance().apply { timeInMillis = datePickedStart }
        TimePickerDialog(
            context,
            { _, hour, minute ->
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                // For example, a stored Mar 04 09:30 with 14:05 picked becomes Mar 04 14:05, and
                // seconds and milliseconds keep their earlier values.
                datePickedStart = cal.timeInMillis
            },
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            false
        ).show()
    }

    // The cut-corner shape is used only under Tron; every other theme uses the shared bottom-sheet
    // shape.
    val dlgShape: Shape = if (isTron) TronCutShape(12.dp) else AppShape.bottomSheet
    // The outline exists only when the theme style asks for ghosted borders: gold at 55% alpha
    // under Tron, cyan at 35% otherwise.
    val borderStroke = if (WhoCallerThemeStyle.ghostedBorder()) {
        BorderStroke(
            1.dp,
            if (isTron) TronGold.copy(alpha = 0.55f)
            else TronCyan.copy(alpha = 0.35f)
        )
    } else {
        // A null border makes the Surface draw no outline at all.
        null
    }

    // Dismissal by back press or by tapping outside calls onBack, the same as the Close and Cancel
    // buttons. Turning off the platform default width lets the Surface below span the screen,
    // minus its own padding.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The padding sits outside the shape, leaving a 20 dp gap between the dialog and the
        // screen edges.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            shape = dlgShape,
            color = MaterialTheme.colorScheme.surface,
            border = borderStroke
        ) {
            // verticalScroll comes before padding, so the inner 20 dp padding scrolls with the
            // content. On short screens the whole form can be scrolled instead of being clipped.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                // HEADER PANEL
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon badge and titles are grouped in one Row so that SpaceBetween in the
                    // outer Row pushes the Close button to the far end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // then() adds the theme-specific look after the shared 42 dp size. Tron
                        // gets a chamfered gold surface; other themes get a circle clip with a 15%
                        // primary fill.
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .then(
                                    if (isTron)
                                        Modifier.TronChamferSurface(
                                            11.dp,
                                            TronGold.copy(alpha = 0.14f),
                                            TronGold.copy(alpha = 0.85f),
                                            1.dp,
                                            TronGold,
                                            4.dp
                                        )
                                    else
                                        Modifier
                                            .clip(CircleShape)
                                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon is decorative, so its null content description leaves it
                            // out of accessibility services.
                            TronIcon(
                                imageVector = Icons.Default.EventAvailable,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = if (isTron) TronGoldBright else MaterialTheme.colorScheme.primary
                            )
                        }
                        // Gap between the icon badge and the title column.
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            // Only Tron adds the small caption line above the title.
                            if (isTron) {
                                Text(
                                    text = "FOLLOW-UP SCHEDULER",
                                    style = TronType.hudCaption,
                                    color = TronTextSecondary
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                            }
                            // Both branches use a 17 sp base passed through fluid(); only the base
                            // style and weight differ.
                            Text(
                                text = "Schedule Follow-Up",
                                style = if (isTron) {
                                    TronType.displayName.copy(fontSize = 17.sp.fluid())
                                } else {
                                    MaterialTheme.typography.titleMedium.copy(
                                        fontSize = 17.sp.fluid(),
                                        fontWeight = FontWeight.Bold
                                    )
                                },
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            // The subtitle is static text; it does not follow the switch states
                            // further down.
                            Text(
                                text = "Block calendar timing & ring in-app alarms",
                                style = if (isTron) {
                                    TronType.meta.copy(fontSize = 11.5.sp.fluid())
                                } else {
                                    MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp.fluid())
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // The 48 dp size gives the close icon a full-size touch target.
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close"
                        )
                    }
                }

                // Spacing between the header and the caller summary card.
                Spacer(modifier = Modifier.height(14.dp))

                // CALLER SUMMARY
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShape.card,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both the avatar color and the initials come from CallerAvatarHelper with
                        // callerName, so the same name always yields the same avatar within this
                        // dialog.
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(CallerAvatarHelper.getAvatarColor(callerName)),
                            contentAlignment = Alignment.Center
                        ) {
                            // White initials over the generated avatar color, in all themes.
                            Text(
                                text = CallerAvatarHelper.getInitials(callerName),
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        // weight(1f) gives the text column the leftover width, so the FOLLOW-UP
                        // badge stays pinned at the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            // With maxLines = 1 and an ellipsis, a long name is cut off instead of
                            // pushing the badge out of the row.
                            Text(
                                text = callerName,
                                style = if (isTron) {
                                    TronType.displayName.copy(fontSize = 14.sp.fluid())
                                } else {
                                    MaterialTheme.typography.bodyLarge.copy(
                                        fontSize = 14.sp.fluid(),
                                        fontWeight = FontWeight.Bold
                                    )
                                },
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The number is displayed exactly as received, with no formatting.
                            Text(
                                text = callerNumber,
                                style = if (isTron) {
                                    TronType.meta.copy(fontSize = 12.sp.fluid())
                                } else {
                                    MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp.fluid())
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The badge has a border only under Tron; other themes rely on the
                        // container color alone.
                        Surface(
                            shape = if (isTron) TronCutShape(7.dp) else AppShape.pill,
                            color = if (isTron) TronGold.copy(alpha = 0.14f) else MaterialTheme.colorScheme.primaryContainer,
                            border = if (isTron) BorderStroke(1.dp, TronGold.copy(alpha = 0.55f)) else null
                        ) {
                            Text(
                                text = "FOLLOW-UP",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                style = if (isTron) {
                                    TronType.hudCaption.copy(fontSize = 9.sp.fluid())
                                } else {
                                    MaterialTheme.typography.labelSmall.copy(
                                        fontSize = 9.sp.fluid(),
                                        fontWeight = FontWeight.ExtraBold
                                    )
                                },
                                color = if (isTron) TronGoldBright else MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        }
                    }
                }

                // Spacing before the objective section.
                Spacer(modifier = Modifier.height(14.dp))

                // OBJECTIVE CHIPS
                Text(
                    text = "Follow-Up Objective",
                    fontSize = 12.sp.fluid(),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The row scrolls sideways so chips that don't fit the width can still be reached.
                // Each chip row remembers its own separate scroll state.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Under Tron the label is uppercased with Locale.ROOT, so casing does not
                    // change with the device language.
                    durations.forEach { dur ->
                        val selected = selectedDuration == dur
                        // A tap sets isNoteFocused and selects this objective; tapping the
                        // selected chip again keeps it selected. Container and label colors for
                        // both states come from the same theme helpers called with the selected
                        // flag, so those helpers alone decide how selection looks.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                isNoteFocused = true
                                selectedDuration = dur
                            },
                            label = {
                                Text(
                                    text = if (isTron) dur.uppercase(Locale.ROOT) else dur,
                                    color = WhoCallerThemeStyle.filterChipContent(selected),
                                    maxLines = 1,
                                    style = if (isTron) {
                                        // Tron labels use the HUD style at 11.5 sp.
                                        TronType.hudLabel.copy(fontSize = 11.5.sp.fluid())
                                    } else {
                                        // Outside Tron, only the selected chip is bold.
                                        MaterialTheme.typography.labelLarge.copy(
                                            fontSize = 11.5.sp.fluid(),
                                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                )
                            },
                            shape = if (isTron) TronCutShape(9.dp) else AppShape.chip,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                labelColor = WhoCallerThemeStyle.filterChipContent(selected),
                                selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected)
                            ),
                            border = WhoCallerThemeStyle.filterChipBorder(selected = selected)
                        )
                    }
                }

                // Spacing before the reminder section.
                Spacer(modifier = Modifier.height(14.dp))

                // REMINDER PRESETS
                Text(
                    text = "Timing & Reminder",
                    fontSize = 12.sp.fluid(),
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(6.dp))
                // A second, independently scrolling chip row for the reminder presets.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair maps a key to its label. The key drives both the when block below
                    // and selectedReminder; the label is only displayed. A key with no branch in
                    // the when would leave the reminder at the moment of the tap.
                    val params = listOf(
                        "15min" to "+15 Min",
                        "30min" to "+30 Min",
                        "1hr" to "+1 Hour",
                        "3hr" to "+3 Hours",
                        "tomorrow_10am" to "Tmrw 10 AM",
                        "tomorrow_3pm" to "Tmrw 3 PM"
                    )
                    // Destructuring gives key and display for each preset.
                    params.forEach { (key, display) ->
                        val selected = selectedReminder == key
                        // Each preset starts from a fresh Calendar at tap time, not from
                        // datePickedStart, so any date or time picked earlier is replaced.
                        // Calendar.add rolls over day boundaries: tapping "+15 Min" at 23:50
                        // stores 00:05 on the next day.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                isNoteFocused = true
                                selectedReminder = key
                                val cal = Calendar.getInstance()
                                when (key) {
                                    "15min" -> cal.add(Calendar.MINUTE, 15)
                                    "30min" -> cal.add(Calendar.MINUTE, 30)
                                    "1hr" -> cal.add(Calendar.HOUR_OF_DAY, 1)
                                    "3hr" -> cal.add(Calendar.HOUR_OF_DAY, 3)
                                    "tomorrow_10am" -> {
                                        // The day is added first, so crossing a month or year end
                                        // is handled by Calendar before the time is fixed.
                                        cal.add(Calendar.DAY_OF_YEAR, 1)
                                        // Only the hour and minute are set, so seconds and
                                        // milliseconds come from the tap time: a tap at 14:37:22
                                        // gives 10:00:22 the next day.
                                        cal.set(Calendar.HOUR_OF_DAY, 10)
                                        // The minute is cleared so the cards read exactly 10:00
                                        // AM.
                                        cal.set(Calendar.MINUTE, 0)
                                    }
                                    "tomorrow_3pm" -> {
                                        // Same rollover rule as the 10 AM preset: advance one day,
                                        // then fix the clock time.
                                        cal.add(Calendar.DAY_OF_YEAR, 1)
                                        // 15 is 3 PM in the 24-hour HOUR_OF_DAY field; the card
                                        // shows it as "03:00 PM".
                                        cal.set(Calendar.HOUR_OF_DAY, 15)
                                        // The minute is cleared in the same way as for the 10 AM
                                        // preset.
                                        cal.set(Calendar.MINUTE, 0)
                                    }
                                }
                                datePickedStart = cal.timeInMillis
                            },
                            label = {
                                Text(
                                    text = if (isTron) display.uppercase(Locale.ROOT) else display,
                                    color = WhoCallerThemeStyle.filterChipContent(selected),
                                    maxLines = 1,
                                    style = if (isTron) {
                                        // Preset labels are half a point smaller than the
                                        // objective labels, in both themes.
                                        TronType.hudLabel.copy(fontSize = 11.sp.fluid())
                                    } else {
                                        // Outside Tron, preset labels keep normal weight even when
                                        // selected.
                                        MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp.fluid())
                                    }
                                )
                            },
                            shape = if (isTron) TronCutShape(9.dp) else AppShape.chip,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                labelColor = WhoCallerThemeStyle.filterChipContent(selected),
                                selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected),
                                selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected)
                            ),
                            border = WhoCallerThemeStyle.filterChipBorder(selected = selected)
                        )
                    }
                }

                // Spacing before the date and time cards.
                Spacer(modifier = Modifier.height(10.dp))

                // DATE AND TIME CARDS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping the date card opens pickDate. The weights split the width 1.2 to 0.9
                    // after the 8 dp gap: a 218 dp row leaves 210 dp, giving 120 dp and 90 dp.
                    OutlinedCard(
                        onClick = pickDate,
                        modifier = Modifier.weight(1.2f),
                        shape = if (isTron) TronCutShape(10.dp) else AppShape.card
                    ) {
                        // The caption and value are centered in the card.
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The caption style switches between the Tron HUD caption and the
                            // Material small label.
                            Text(
                                text = "Date",
                                style = if (isTron) TronType.hudCaption else MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                            // Formatted again on every recomposition, so a preset tap or a picker
                            // result shows up at once.
                            Text(
                                text = dateFormat.format(Date(datePickedStart)),
                                style = if (isTron) TronType.meta else MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    // Tapping the time card opens pickTime; it shares datePickedStart with the
                    // date card.
                    OutlinedCard(
                        onClick = pickTime,
                        modifier = Modifier.weight(0.9f),
                        shape = if (isTron) TronCutShape(10.dp) else AppShape.card
                    ) {
                        // Same centered layout as the date card.
                        Column(
                            modifier = Modifier.padding(10.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Caption with the same style switch as the date card.
                            Text(
                                text = "Time",
                                style = if (isTron) TronType.hudCaption else MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                            // Shows the hour and minute of the same shared timestamp in 12-hour
                            // form.
                            Text(
                                text = timeFormat.format(Date(datePickedStart)),
                                style = if (isTron) TronType.meta else MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // Spacing before the note field.
                Spacer(modifier = Modifier.height(12.dp))

                // NOTE FIELD
                val currentNoteText = noteText
                // The field is controlled: it shows noteText and writes each edit back. Because
                // noteText starts as the default objective, the user edits that text rather than a
                // blank field. It shows two to four lines, and longer text scrolls inside the
                // field.
                OutlinedTextField(
                    value = currentNoteText,
                    onValueChange = { newVal ->
                        isNoteFocused = true
                        noteText = newVal
                    },
                    label = {
                        Text(text = "Notes")
                    },
                    placeholder = {
                        Text(
                            text = "Add a note for this follow-up",
                            fontSize = 13.sp
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = if (isTron) TronCutShape(10.dp) else AppShape.card,
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2
                )

                // Spacing before the options panel.
                Spacer(modifier = Modifier.height(12.dp))

                // CALENDAR AND ALARM OPTIONS
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = if (isTron) TronCutShape(12.dp) else AppShape.card,
                    color = if (isTron) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                    border = BorderStroke(
                        0.8.dp,
                        if (isTron) TronGold.copy(alpha = 0.4f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )
                ) {
                    // The two switch rows stack inside one bordered panel.
                    Column(modifier = Modifier.padding(12.dp)) {
                        // weight(1f) on the label pushes the switch to the right edge.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Label for the calendar switch; it takes the theme's Meta or small
                            // body style.
                            Text(
                                text = "Block calendar time",
                                modifier = Modifier.weight(1f),
                                style = if (isTron) TronType.meta else MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            // The new checked value is stored, and isNoteFocused is set as on
                            // every other control.
                            Switch(
                                checked = blockCalendar,
                                onCheckedChange = {
                                    isNoteFocused = true
                                    blockCalendar = it
                                }
                            )
                        }
                        // Same layout as the calendar row.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Label for the alarm switch.
                            Text(
                                text = "Ring in-app alarm",
                                modifier = Modifier.weight(1f),
                                style = if (isTron) TronType.meta else MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            // Stores the alarm choice in ringAlarm and also sets isNoteFocused.
                            Switch(
                                checked = ringAlarm,
                                onCheckedChange = {
                                    isNoteFocused = true
                                    ringAlarm = it
                                }
                            )
                        }
                    }
                }

                // Spacing before the action buttons.
                Spacer(modifier = Modifier.height(18.dp))

                // ACTION BUTTONS
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only calls onBack, so nothing is reported through onConfirm.
                    OutlinedButton(
                        onClick = onBack,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = if (isTron) TronCutShape(10.dp) else AppShape.chip
                    ) {
                        // Kept to one line so a narrow screen cannot wrap it.
                        Text(
                            "Cancel",
                            maxLines = 1,
                            style = if (isTron) {
                                // The Tron label uses the HUD style at 12 sp.
                                TronType.hudLabel.copy(fontSize = 12.sp.fluid())
                            } else {
                                // Outside Tron, a bold large label.
                                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                            }
                        )
                    }
                    // noteText is read at click time, so the latest edits are sent. onConfirm
                    // receives only this note string, and it runs before onBack, so the caller
                    // handles the result before the dismiss callback. The 1.3 weight makes this
                    // button wider than Cancel.
                    Button(
                        onClick = {
                            val titleNote = noteText
                            onConfirm(titleNote)
                            onBack()
                        },
                        modifier = Modifier.weight(1.3f).height(48.dp),
                        shape = if (isTron) TronCutShape(10.dp) else AppShape.chip,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        // The check icon is decorative, with a null content description.
                        TronIcon(imageVector = Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                        // Gap between the icon and the label.
                        Spacer(modifier = Modifier.width(6.dp))
                        // Under Tron the uppercase label is a literal string rather than a runtime
                        // uppercase.
                        Text(
                            text = if (isTron) "SCHEDULE FOLLOW-UP" else "Schedule Follow-Up",
                            maxLines = 1,
                            style = if (isTron) {
                                // Same HUD label style as Cancel, so both buttons match.
                                TronType.hudLabel.copy(fontSize = 12.sp.fluid())
                            } else {
                                // Same bold large label as Cancel outside Tron.
                                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                            }
                        )
                    }
                }
                // The line under the buttons comes from OneShotAction.pricePhrase, given a feature
                // key and the phrase "reminder created". It is drawn at 11 sp across the full
                // dialog width.
                Text(
                    OneShotAction.pricePhrase("SMART_CALL_FOLLOW_UPS", "reminder created"),
                    fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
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
 * SimpleDateFormat, and the shown time text comes from passing that state to selectedCalendar and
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
                            text = format.format(selectedCalendar(state).time),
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
            // The checked value is read through isCalendarBlocked rather than from the holder
            // directly, so the switch shows whatever that helper returns.
            Switch(
                checked = isCalendarBlocked(calendarBlocked),
                onCheckedChange = { checked ->
                    setDirty(dirty, true)
                    setCalendarBlocked(calendarBlocked, checked)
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
                checked = isRingAlarmOn(ringAlarmOn),
                onCheckedChange = { checked ->
                    setDirty(dirty, true)
                    setRingAlarmOn(ringAlarmOn, checked)
                }
            )
        }
    }
}
