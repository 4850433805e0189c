/*
 * Builds the follow-up alarm sheet that sits over a dimmed scrim, plus the handlers that set its
 * alarm time. All screen state lives in MutableState holders passed in by the caller, and small
 * read and write helpers wrap each one. followUpAlarmPanel frames the sheet and passes every
 * holder and callback down to followUpAlarmContent. setTimingPreset, pickDate and pickTime each
 * set the custom flag and put a new Calendar into alarmTimestamp. Presets compute the time from
 * the current clock, while the pickers start from the stored time and change only the date or only
 * the hour and minute.
 */
package com.example.ui.components

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.ui.theme.AppShape
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurface
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Thin accessors over the shared holders, so a composable that reads through them observes the
 * current value of that state.
 */
internal fun readLabel(state: MutableState<String>): String = state.value
private fun readText(state: MutableState<String>): String = state.value

internal fun readEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun writeEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readRepeat(state: MutableState<Boolean>): Boolean = state.value
private fun writeRepeat(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readDateTime(state: MutableState<Calendar>): Calendar = state.value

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
                                cutSize = 16.dp,
                                fillColor = tronSurface,
                                outlineColor = tronGold,
                                glowColor = tronGoldBright,
                                accentColor = tronRed
                            ) else Modifier
                        ),
                    shape = if (isTronStyle) TronCutShape(cutSize = 16.dp) else AppShape.sheet,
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
