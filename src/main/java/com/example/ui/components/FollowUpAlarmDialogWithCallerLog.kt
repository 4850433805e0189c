/*
 * A second version of FollowUpAlarmDialog (objective chips, reminder presets and a note handed back
 * as a string), split off FollowUpAlarmDialog.kt. No caller or preview calls it, and the caller
 * log it takes (com.example.data.db.CallerLog) exists nowhere, so it stays out of the build; the
 * follow-up job runs through the FollowUpAlarmDialog in FollowUpAlarmDialog.kt.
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
