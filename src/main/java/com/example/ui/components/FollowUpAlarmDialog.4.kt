/*
 * Holds two click handlers and a date-display row. The handlers only write into MutableState
 * holders that the caller passes in, so the caller owns all the state and sees each change on its
 * next recomposition. FollowUpDateRow reads the Calendar state and a caller-supplied
 * SimpleDateFormat to show the chosen date. Its highlighted flag switches between TronType and
 * Material styling.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronType
import com.example.ui.theme.fluid
import java.text.SimpleDateFormat
import java.util.Calendar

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
