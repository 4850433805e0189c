/*
 * Shows every stored call alarm as a scrollable strip of the days in a chosen month above a
 * category-filtered agenda list. The alarm list comes from the DAO's getAllAlarms flow, collected
 * as Compose state. Remembered state drives everything derived: the month offset, the tapped day
 * and the filter key produce the month calendar, the day list, the chip counts and the filtered
 * list. Edit puts an entity into alarmToEdit, which composes the edit dialog. Saving from the
 * dialog writes the alarm, re-arms it through CallAlarmScheduler and closes the dialog, while
 * Delete cancels the alarm and deletes it through the DAO. Each visual block branches on isTron between the Tron
 * components and plain Material 3, and feature metering is started on entry and stopped on exit.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.components.TronChamferSurface
import com.example.ui.components.TronNeonActionPill
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppColors
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronTextSecondary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 📅 WhoCallerCalendarScreen
 * ==================================
 * A native Jetpack Compose mobile-optimized Alarm Calendar Grid.
 * Automatically synchronizes existing [CallAlarmEntity] entries and displays them in a month view.
 * Supports category filtering chips: All, Family, Staff, Calls, Follow-Ups, Memes, and Videos.
 * Organically splits display behavior to render WhoCaller Tron framework design, or standard Material 3 design.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun WhoCallerCalendarScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Intercept Hardware Back physical button navigation
    androidx.activity.compose.BackHandler(enabled = true) {
        // Back presses go to the same onBack callback as the toolbar arrow, so both leave the
        // screen the same way. Because enabled is fixed at true, this handler takes every system
        // back press while the screen is composed.
        onBack()
    }

    // The context feeds the database lookup, usage metering, the trigger manager and every Toast
    // below.
    val context = androidx.compose.ui.platform.LocalContext.current
    // This scope is tied to the composition. Delete and save coroutines launched on it are
    // cancelled if the screen leaves composition before they finish.
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // remember with no key gets the database once for this composition instead of on every
    // recomposition. The scope passed in is the composition scope above.
    val db = androidx.compose.runtime.remember { WhoCallerDatabase.getDatabase(context, coroutineScope) }

    // Observe all alarm configurations
    val allAlarmsList by db.callAlarmDao().getAllAlarms().collectAsState(initial = emptyList())
    
    // UI display and filter triggers
    val selectedFilter = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("ALL") } // ALL, FAMILY, STAFF, CALL, MEME, VIDEO, FOLLOW_UP
    // This is the number of months relative to the current month: 0 is this month, -1 the previous
    // one and +2 two ahead. Only the header arrows change it, so it has no bound in either
    // direction.
    val displayOffsetMonth = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Holds the day the user tapped in the strip, or null when none is chosen. Tapping the same
    // day again sets it back to null.
    val activeSelectedDate = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<java.util.Calendar?>(null) }

    // Compute month data grid based on display offsets
    val activeCalendar = androidx.compose.runtime.remember(displayOffsetMonth.intValue) {
        // Keyed on the offset, so a new Calendar instance is made each time the month changes. The
        // remembers below key on this instance and recompute with it.
        Calendar.getInstance().apply {
            // Adding months rolls the year as needed: offset +1 in December gives January of the
            // next year. The day is set to 1 afterwards, so a shorter target month never leaves a
            // clamped day. For example, from the 31st of March with offset -1 the result is the
            // 1st of February. Hour and minute stay at the current time.
            add(Calendar.MONTH, displayOffsetMonth.intValue)
            set(Calendar.DAY_OF_MONTH, 1)
        }
    }
    // Month name plus four-digit year in the device locale, recomputed only when activeCalendar is
    // replaced.
    val monthName = androidx.compose.runtime.remember(activeCalendar) {
        SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(activeCalendar.time)
    }

    // Builds one Calendar per day of the shown month, in order from day 1 to the last day.
    val daysInMonth = androidx.compose.runtime.remember(activeCalendar) {
        // activeCalendar is cloned so that setting the day here never changes the shared instance
        // that the header title and the today check read.
        val cal = activeCalendar.clone() as Calendar
        // getActualMaximum gives the real length of this month, 28 to 31, and accounts for leap
        // years, so February yields 29 in a leap year.
        val maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val list = mutableListOf<java.util.Calendar>()
        for (d in 1..maxDays) {
            // Each day gets its own clone. Calendar is mutable, so reusing one object would leave
            // every entry in the list pointing at the last day set.
            val dayCal = cal.clone() as Calendar
            dayCal.set(Calendar.DAY_OF_MONTH, d)
            list.add(dayCal)
        }
        list
    }

    // Filter alarms grouped by filter triggers
    val filteredAlarms = androidx.compose.runtime.remember(allAlarmsList, selectedFilter.value, activeSelectedDate.value) {
        // Keeps the alarms that match the chip key held in selectedFilter. Each branch must use
        // the same predicate as its count below, or the chip label and the list length disagree.
        // Keys not listed fall to else and keep everything, like ALL. Categories overlap: an alarm
        // with targetType FAMILY_MEMBER and alarmType MEME appears under both Family and Memes.
        allAlarmsList.filter { entity ->
            val textMatches = when (selectedFilter.value) {
                "ALL" -> true
                "FAMILY" -> entity.targetType == "FAMILY_MEMBER" || entity.alarmType == "FAMILY_REMOTE"
                "STAFF" -> entity.targetType == "STAFF_MEMBER" || entity.alarmType == "STAFF_ASSIGNED"
                "CALL" -> entity.alarmType == "CALL" && entity.targetType == "SELF" && !entity.title.startsWith("Follow-Up", ignoreCase = true)
                "FOLLOW_UP" -> entity.alarmType == "FOLLOW_UP" || entity.title.startsWith("Follow-Up", ignoreCase = true)
                "MEME" -> entity.alarmType == "MEME_VIDEO" || entity.alarmType == "MEME"
                "VIDEO" -> entity.alarmType == "VIDEO_ACTION"
                else -> true
            }

            // With a day chosen in the strip, only alarms that fall on that day are kept.
            val dayMatches = activeSelectedDate.value?.let { alarmFallsOnDay(entity, it) } ?: true

            textMatches && dayMatches
        }
    }
    
    // Compute counts for the filter chips
    val countFamily = androidx.compose.runtime.remember(allAlarmsList) {
        // Chip counts are taken over the full list, not the filtered one. They stay fixed while
        // the user switches chips and change only when the database flow emits.
        allAlarmsList.count { it.targetType == "FAMILY_MEMBER" || it.alarmType == "FAMILY_REMOTE" }
    }
    // Staff count uses the STAFF_MEMBER target or the STAFF_ASSIGNED alarm type, the same test as
    // the STAFF filter branch.
    val countStaff = androidx.compose.runtime.remember(allAlarmsList) {
        allAlarmsList.count { it.targetType == "STAFF_MEMBER" || it.alarmType == "STAFF_ASSIGNED" }
    }
    // A title starting with Follow-Up, in any letter case, counts here whatever its alarmType. For
    // example, a CALL alarm titled follow-up dentist lands in this count.
    val countFollowUp = androidx.compose.runtime.remember(allAlarmsList) {
        allAlarmsList.count { it.alarmType == "FOLLOW_UP" || it.title.startsWith("Follow-Up", ignoreCase = true) }
    }
    // This mirrors the follow-up rule. A SELF call whose title starts with Follow-Up is left out
    // here, so it is counted once under Follow-Ups and not under Smart Calls.
    val countCall = androidx.compose.runtime.remember(allAlarmsList) {
        allAlarmsList.count { it.alarmType == "CALL" && it.targetType == "SELF" && !it.title.startsWith("Follow-Up", ignoreCase = true) }
    }
    // Both MEME_VIDEO and the shorter MEME type count toward the Memes chip.
    val countMeme = androidx.compose.runtime.remember(allAlarmsList) {
        allAlarmsList.count { it.alarmType == "MEME_VIDEO" || it.alarmType == "MEME" }
    }
    // Only VIDEO_ACTION counts as video. MEME_VIDEO is counted under Memes instead.
    val countVideo = androidx.compose.runtime.remember(allAlarmsList) {
        allAlarmsList.count { it.alarmType == "VIDEO_ACTION" }
    }

    // Read once per composition. Every visual block below branches on this flag between the Tron
    // styling components and plain Material 3.
    val isTron = WhoCallerThemeStyle.isTron()
    
    // Modal dialogs state
    val showAddOrEditDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // The alarm being edited. Setting it non-null is what puts the dialog into composition at the
    // end of this function; showAddOrEditDialog is passed to the dialog separately as its
    // visibility flag.
    val alarmToEdit = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<com.example.data.model.CallAlarmEntity?>(null) }

    // 📊 Meter usage of the Calendar module while the screen is shown
    androidx.compose.runtime.DisposableEffect(Unit) {
        // DisposableEffect keyed on Unit runs this once when the screen enters composition and
        // pairs it with the onDispose stop below. Each visit is therefore metered as one entry and
        // one exit under the same feature key.
        com.example.util.FeatureUsageTracker.ensureMeteringActive(context, "CALENDAR_ALARM_TRACKER", "Screen Entry")
        onDispose {
            // Runs when the screen leaves composition, whichever back path was used. The key
            // string must match the one given to ensureMeteringActive.
            com.example.util.FeatureUsageTracker.stopFeatureSession(context, "CALENDAR_ALARM_TRACKER")
        }
    }

    // Layout runs top to bottom: top bar, header card with the month switcher and day strip,
    // filter chips, and then either the empty state or the alarm list filling the remaining
    // height.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Title styling differs by theme. The subtitle below is shared and only
                        // swaps its style and colour.
                        if (isTron) {
                            TronNeonText("WhoCaller Calendar", glowColor = TronGold, color = TronGoldBright, style = com.example.ui.theme.TronType.displayName.copy(fontSize = 18.sp), glowRadius = 10.dp)
                        } else {
                            Text(
                                "📅 WhoCaller Calendar",
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = fluid(18.sp)
                            )
                        }
                        Text(
                            "Existing alarms, schedule follow-ups & reminders aggregator",
                            style = if (isTron) com.example.ui.theme.TronType.body.copy(fontSize = 11.sp) else MaterialTheme.typography.bodySmall,
                            color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The toolbar arrow calls the same onBack as the system back handler, so
                        // both exits behave alike.
                        TronIcon(icon = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
        ) {
            // 1. Calendar Grid Header Card
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .then(
                        if (isTron) Modifier.tronRadiantPlate(
                            radius = 14.dp,
                            backgroundColor = TronSurface.copy(alpha = 0.9f)
                        )
                        else Modifier
                    ),
                shape = if (isTron) TronCutShape(cut = 14.dp) else AppShape.innerPanel,
                colors = CardDefaults.cardColors(
                    containerColor = if (isTron) Color.Transparent
                    else MaterialTheme.colorScheme.surface
                ),
                border = if (isTron) null else androidx.compose.foundation.BorderStroke(
                    width = 0.6.dp,
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // Month header controller
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Lowering the offset re-keys activeCalendar, which rebuilds the month
                        // name and the day list. The selected day is kept, but it is highlighted
                        // only while its month and year match the shown month.
                        IconButton(onClick = { displayOffsetMonth.intValue -= 1 }) {
                            TronIcon(icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
                        }
                        if (isTron) {
                            TronNeonText(
                                text = monthName,
                                glowColor = TronGold,
                                color = TronGoldBright,
                                style = com.example.ui.theme.TronType.displayName.copy(fontSize = 15.sp),
                                glowRadius = 10.dp
                            )
                        } else {
                            Text(
                                text = monthName,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = fluid(15.sp),
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        // Works like the left arrow in the other direction. There is no upper
                        // limit.
                        IconButton(onClick = { displayOffsetMonth.intValue += 1 }) {
                            TronIcon(icon = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
                        }
                    }

                    Spacer(Modifier.height(6.dp))

                    // Interactive Horizontal Day Slider grid representation
                    val scrollState = androidx.compose.foundation.rememberScrollState()
                    // All 28 to 31 day cells sit in one horizontally scrolling row. With 48dp
                    // cells and 6dp gaps, a 31-day month is 31×48 + 30×6 = 1668dp wide.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(scrollState),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Read fresh on every recomposition of the strip, so the today highlight
                        // follows the clock the next time the row redraws.
                        val todayCal = java.util.Calendar.getInstance()
                        // Month and year must both match. Comparing the month alone would mark the
                        // same day number in that month of another year.
                        val isCurrentMonth = (todayCal.get(java.util.Calendar.MONTH) == activeCalendar.get(java.util.Calendar.MONTH) &&
                                              todayCal.get(java.util.Calendar.YEAR) == activeCalendar.get(java.util.Calendar.YEAR))
                        // -1 can never equal a day value, which runs from 1 to 31, so no cell is
                        // marked as today in any other month.
                        val todayDayNumber = if (isCurrentMonth) todayCal.get(java.util.Calendar.DAY_OF_MONTH) else -1

                        // Walks the remembered day list. The per-day flags below are recomputed
                        // whenever the row recomposes, for example after a tap changes
                        // activeSelectedDate.
                        daysInMonth.forEach { dayCal ->
                            val dayValue = dayCal.get(java.util.Calendar.DAY_OF_MONTH)
                            // Short weekday name in the device locale, uppercased when displayed.
                            // A new formatter is created for each cell.
                            val dayName = SimpleDateFormat("EEE", Locale.getDefault()).format(dayCal.time)
                            
                            val isToday = (dayValue == todayDayNumber)
                            val risingDate = activeSelectedDate.value
                            // A cell is selected only if day, month and year all match the stored
                            // date. A day picked in one month does not light up the same number
                            // after paging to another month.
                            val isSelected = risingDate != null && 
                                             risingDate.get(java.util.Calendar.DAY_OF_MONTH) == dayValue && 
                                             risingDate.get(java.util.Calendar.MONTH) == dayCal.get(java.util.Calendar.MONTH) &&
                                             risingDate.get(java.util.Calendar.YEAR) == dayCal.get(java.util.Calendar.YEAR)

                            // Shared by both theme branches: a fixed 48dp width and the tap
                            // toggle. Tapping the selected cell clears the selection, and tapping
                            // any other cell replaces it with that cell's Calendar object from
                            // daysInMonth.
                            val baseCellModifier = Modifier
                                .width(48.dp)
                                .clickable {
                                    // Toggle the selected day
                                    activeSelectedDate.value = if (isSelected) null else dayCal
                                }

                            // In the Tron branch a radiant plate wraps the cell only when it is
                            // selected. The chamfered surface inside carries the state-dependent
                            // colours.
                            if (isTron) {
                                Box(
                                    modifier = baseCellModifier.then(
                                        if (isSelected) {
                                            Modifier.tronRadiantPlate(
                                                radius = 8.dp,
                                                backgroundColor = Color.Transparent
                                            )
                                        } else Modifier
                                    )
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .then(
                                                TronChamferSurface(
                                                    8.dp,
                                                    when {
                                                        // Precedence is selected, then today, then default.
                                                        // A cell that is both selected and today gets the
                                                        // selected colours.
                                                        isSelected -> TronGold.copy(alpha = 0.24f)
                                                        isToday -> TronGold.copy(alpha = 0.10f)
                                                        else -> Color(0xFF05070F).copy(alpha = 0.55f)
                                                    },
                                                    when {
                                                        // The second colour argument follows the same
                                                        // selected, today, default order as the first.
                                                        isSelected -> TronGoldBright.copy(alpha = 0.95f)
                                                        isToday -> TronGold.copy(alpha = 0.70f)
                                                        else -> TronGold.copy(alpha = 0.28f)
                                                    },
                                                    1.dp,
                                                    if (isSelected) TronGold.copy(alpha = 0.30f) else TronGold.copy(alpha = 0.10f),
                                                    3.dp
                                                )
                                            )
                                            .padding(vertical = 6.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = dayName.uppercase(),
                                            style = com.example.ui.theme.TronType.hudCaption,
                                            color = if (isSelected) TronGoldBright else TronTextSecondary
                                        )
                                        // Day number colour again puts selected above today above
                                        // default.
                                        Text(
                                            text = dayValue.toString(),
                                            style = com.example.ui.theme.TronType.displayNumber.copy(fontSize = 13.sp),
                                            color = when {
                                                isSelected -> TronGoldBright
                                                isToday -> TronGold
                                                else -> TronText
                                            }
                                        )
                                        // Circular dot presence indicator
                                        Box(
                                            modifier = Modifier
                                                .size(4.dp)
                                                .clip(CircleShape)
                                                .background(
                                                    if (allAlarmsList.any { alarmFallsOnDay(it, dayCal) }) {
                                                        if (isSelected) TronGoldBright else TronGold
                                                    } else Color.Transparent
                                                )
                                        )
                                    }
                                }
                            } else {
                                // In the Material branch each cell is one Surface, with colour and
                                // border chosen by the same selected, today, default precedence.
                                Surface(
                                    modifier = baseCellModifier,
                                    shape = AppShape.thumbnail,
                                    color = when {
                                        // A selected cell is filled with primary, which is why the
                                        // texts inside switch to white when selected.
                                        isSelected -> MaterialTheme.colorScheme.primary
                                        isToday -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.8f)
                                        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                                    },
                                    border = if (isSelected || isToday) androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary) 
                                             else androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                                ) {
                                    Column(
                                        modifier = Modifier.padding(vertical = 6.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(
                                            text = dayName.uppercase(),
                                            fontSize = fluid(8.5.sp),
                                            fontWeight = FontWeight.Bold,
                                            color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Text(
                                            text = dayValue.toString(),
                                            fontSize = fluid(13.sp),
                                            fontWeight = FontWeight.ExtraBold,
                                            color = when {
                                                // White text sits on the primary fill of a selected
                                                // cell. Today's cell uses primary text on the
                                                // primaryContainer fill.
                                                isSelected -> Color.White
                                                isToday -> MaterialTheme.colorScheme.primary
                                                else -> MaterialTheme.colorScheme.onSurface
                                            }
                                        )
                                        // Circular dot presence indicator
                                        Box(
                                            modifier = Modifier
                                                .size(4.dp)
                                                .clip(CircleShape)
                                                .background(
                                                    if (allAlarmsList.any { alarmFallsOnDay(it, dayCal) }) {
                                                        if (isSelected) Color.White else MaterialTheme.colorScheme.primary
                                                    } else Color.Transparent
                                                )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // 2. Category Filter Chips (horizontally scrollable)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each entry is key, label and icon. The key is what selectedFilter stores and
                // must match a branch of the filter above. The label embeds the count computed
                // earlier, so it reads Staff (3) when three alarms pass the staff test. All shows
                // the size of the whole list.
                val filters = listOf(
                    Triple("ALL", "All (${allAlarmsList.size})", Icons.Default.CalendarMonth),
                    Triple("FAMILY", "👨‍👩‍👧 Family (${countFamily})", Icons.Default.FamilyRestroom),
                    Triple("STAFF", "💼 Staff (${countStaff})", Icons.Default.Badge),
                    Triple("CALL", "⏰ Smart Calls (${countCall})", Icons.Default.Phone),
                    Triple("FOLLOW_UP", "Follow-Ups (${countFollowUp})", Icons.Default.EventAvailable),
                    Triple("MEME", "😂 Memes (${countMeme})", Icons.Default.PlayArrow),
                    Triple("VIDEO", "🤸 Videos (${countVideo})", Icons.Default.Videocam)
                )

                // A chip is selected when its key equals the stored filter, and clicking sets that
                // key. Clicking the selected chip stores the same value again, so exactly one
                // filter is always active.
                filters.forEach { (key, label, icon) ->
                    val isSelected = selectedFilter.value == key

                    // Tron chips are built by hand from a selectable Box around a chamfered Row.
                    // The Material branch uses FilterChip with colours from the
                    // WhoCallerThemeStyle helpers.
                    if (isTron) {
                        // Tron Chip
                        Box(
                            modifier = Modifier
                                .then(
                                    if (isSelected) {
                                        Modifier.tronRadiantPlate(
                                            radius = 8.dp,
                                            backgroundColor = Color.Transparent
                                        )
                                    } else Modifier
                                )
                                .selectable(selected = isSelected, onClick = { selectedFilter.value = key })
                        ) {
                            Row(
                                modifier = Modifier
                                    .then(TronChamferSurface(
                                        8.dp,
                                        if (isSelected) TronGold.copy(alpha = 0.22f) else Color(0xFF05070F).copy(alpha = 0.55f),
                                        if (isSelected) TronGoldBright.copy(alpha = 0.95f) else TronGold.copy(alpha = 0.35f),
                                        1.dp,
                                        if (isSelected) TronGold.copy(alpha = 0.30f) else TronGold.copy(alpha = 0.10f),
                                        3.dp
                                    ))
                                    .padding(horizontal = 10.dp, vertical = 9.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // contentDescription is null because the label text next to it
                                // already names the category for accessibility services.
                                TronIcon(
                                    icon = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = if (isSelected) TronGoldBright else TronTextSecondary
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = label,
                                    style = com.example.ui.theme.TronType.hudLabel,
                                    color = if (isSelected) TronGoldBright else TronTextBody
                                )
                            }
                        }
                    } else {
                        // Material Filter Chip
                        FilterChip(
                            selected = isSelected,
                            onClick = { selectedFilter.value = key },
                            label = { 
                                Text(
                                    text = label, 
                                    fontSize = AppTokens.Type.labelMd,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                ) 
                            },
                            leadingIcon = { TronIcon(icon = icon, contentDescription = null, modifier = Modifier.size(13.dp)) },
                            shape = AppShape.chip,
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = WhoCallerThemeStyle.filterChipContainer(false),
                                labelColor = WhoCallerThemeStyle.filterChipContent(false),
                                selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(true),
                                selectedLabelColor = WhoCallerThemeStyle.filterChipContent(true)
                            ),
                            border = WhoCallerThemeStyle.filterChipBorder(isSelected)
                        )
                    }
                }
            }

            // 3. Scheduled Alarm Agenda Grid List
            if (filteredAlarms.isEmpty()) {
                // Shown whenever the current filter leaves no alarms. This includes the moment
                // before the flow's first emission, because collection starts from an empty list.
                // weight(1f) gives it the height left under the header and chips.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier
                            .then(
                                if (isTron) Modifier.tronRadiantPlate(
                                    radius = 16.dp,
                                    backgroundColor = TronSurface.copy(alpha = 0.92f)
                                ) else Modifier
                            )
                            .padding(horizontal = 20.dp, vertical = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The icon block is themed: a spinning radar ring behind the date icon for
                        // Tron, and a tinted circle for Material.
                        if (isTron) {
                            Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                                TronDeckRadarRing(modifier = Modifier.fillMaxSize(), color = TronGold, showSweep = true)
                                TronIcon(
                                    icon = Icons.Default.DateRange,
                                    contentDescription = null,
                                    modifier = Modifier.size(28.dp),
                                    tint = TronGoldBright
                                )
                            }
                        } else {
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)),
                                contentAlignment = Alignment.Center
                            ) {
                                TronIcon(
                                    icon = Icons.Default.DateRange,
                                    contentDescription = null,
                                    modifier = Modifier.size(32.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))
                        
                        if (isTron) {
                            TronNeonText(
                                text = "No Alarms in This Category",
                                glowColor = TronGold,
                                color = TronGoldBright,
                                style = com.example.ui.theme.TronType.displayName.copy(fontSize = 16.sp),
                                glowRadius = 10.dp
                            )
                        } else {
                            Text(
                                text = "No Alarms in This Category",
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                        
                        Spacer(Modifier.height(4.dp))
                        // The hint text is the same in both themes; only its style and colour
                        // switch.
                        Text(
                            text = "Existing alarms configured in Smart Calls, Family Shield, Staff Hub, Meme Alarms, or Video Alarms will be displayed here.",
                            style = if (isTron) com.example.ui.theme.TronType.body.copy(fontSize = 12.sp) else MaterialTheme.typography.bodySmall,
                            color = if (isTron) TronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // The list takes all remaining height through weight(1f) and leaves 80dp of
                // padding below the last card.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp),
                    contentPadding = PaddingValues(bottom = 80.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are keyed by alarm id, so Compose keeps each card's remembered state
                    // with its alarm when rows move or disappear. Ids must be unique, because
                    // LazyColumn rejects duplicate keys.
                    items(
                        items = filteredAlarms,
                        key = { it.id }
                    ) { entity ->
                        val cardShape = if (isTron) TronCutShape(cut = 14.dp) else AppShape.innerPanel

                        // Card styling mirrors the header card: a radiant plate over a transparent
                        // container for Tron, and a bordered, tinted surfaceVariant card for
                        // Material.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (isTron) Modifier.tronRadiantPlate(
                                        radius = 14.dp,
                                        backgroundColor = TronSurface.copy(alpha = 0.9f)
                                    ) else Modifier
                                ),
                            shape = cardShape,
                            colors = CardDefaults.cardColors(
                                containerColor = if (isTron) Color.Transparent 
                                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                            ),
                            border = if (isTron) null else androidx.compose.foundation.BorderStroke(
                                width = 0.6.dp,
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f)
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp)
                            ) {
                                // The top row holds the type icon and title on the left, taking
                                // the spare width, and the time label on the right.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Type/Target indicator icon
                                    val targetIcon = when (entity.targetType) {
                                        "FAMILY_MEMBER" -> Icons.Default.FamilyRestroom
                                        "STAFF_MEMBER" -> Icons.Default.Badge
                                        "VIP_CONTACT" -> Icons.Default.Star
                                        else -> Icons.Default.Phone
                                    }
                                    
                                    // Icon tint by target type. In Tron every type except
                                    // STAFF_MEMBER uses TronGoldBright, and STAFF_MEMBER uses
                                    // statusAnswered in both themes.
                                    val targetColor = when (entity.targetType) {
                                        "FAMILY_MEMBER" -> if (isTron) TronGoldBright else AppColors.statusRinging
                                        "STAFF_MEMBER" -> if (isTron) AppColors.statusAnswered else AppColors.statusAnswered
                                        "VIP_CONTACT" -> if (isTron) TronGoldBright else AppColors.statusMissed
                                        else -> if (isTron) TronGoldBright else AppColors.statusRinging
                                    }

                                    // weight(1f) lets the title side absorb the leftover width, so
                                    // the time label keeps its natural size while the title is cut
                                    // with an ellipsis on one line.
                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                        TronIcon(
                                            icon = targetIcon,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = targetColor
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        if (isTron) {
                                            // Tron shows the title uppercased; the Material branch
                                            // keeps the stored casing.
                                            Text(
                                                text = entity.title.uppercase(),
                                                style = com.example.ui.theme.TronType.hudCaption.copy(fontSize = 12.sp),
                                                color = TronGoldBright,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f)
                                            )
                                        } else {
                                            Text(
                                                text = entity.title,
                                                fontWeight = FontWeight.ExtraBold,
                                                fontSize = fluid(12.sp),
                                                color = MaterialTheme.colorScheme.primary,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f)
                                            )
                                        }
                                    }

                                    // Date information Label
                                    val displayTimeStr = androidx.compose.runtime.remember(entity) {
                                        // Uses the concrete next trigger time when the alarm has
                                        // one, shown with day and month. Otherwise it falls back
                                        // to a bare clock time with no date. remember keyed on
                                        // entity recomputes when a different entity value reaches
                                        // this card.
                                        // The entity keeps only hour, minute and repeat type, so an enabled
                                        // alarm's next trigger is worked out the way its scheduler does.
                                        val nextTriggerTimeMillis = if (entity.isEnabled) com.example.util.AlarmTriggerPolicy.nextTriggerAtMillis(System.currentTimeMillis(), entity.hour, entity.minute, entity.repeatType) else null
                                        if (nextTriggerTimeMillis != null) {
                                            val dateCal = Calendar.getInstance().apply {
                                                timeInMillis = nextTriggerTimeMillis
                                            }
                                            // Formats in the device's default time zone and
                                            // locale: two-digit day, abbreviated month, then
                                            // 12-hour time with an AM or PM marker.
                                            SimpleDateFormat("dd MMM • hh:mm a", Locale.getDefault()).format(dateCal.time)
                                        } else {
                                            val hq = entity.hour
                                            val mq = entity.minute
                                            // hq is read as 0 to 23, and 12 or above is PM.
                                            val amPm = if (hq >= 12) "PM" else "AM"
                                            // Converts to 12-hour form: 0 becomes 12 AM, 13
                                            // becomes 1 PM, and 12 stays 12 PM.
                                            val hq12 = if (hq % 12 == 0) 12 else hq % 12
                                            // Both fields are zero-padded, so hq 9 and mq 5 give
                                            // 09:05 AM.
                                            String.format(Locale.getDefault(), "%02d:%02d %s", hq12, mq, amPm)
                                        }
                                    }

                                    // In the Material branch, clip and background are chained on a
                                    // fresh Modifier inside then, so the rounded fill applies only
                                    // there. Tron uses a chamfered surface instead, and both share
                                    // the padding after it.
                                    Box(
                                        modifier = Modifier
                                            .then(
                                                if (isTron) TronChamferSurface(
                                                    4.dp,
                                                    TronGold.copy(alpha = 0.12f),
                                                    TronGold.copy(alpha = 0.35f),
                                                    1.dp,
                                                    TronGold.copy(alpha = 0.15f),
                                                    1.dp
                                                ) else Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(MaterialTheme.colorScheme.primaryContainer)
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = displayTimeStr,
                                            color = if (isTron) TronGoldBright else MaterialTheme.colorScheme.primary,
                                            fontSize = if (isTron) 9.5.sp else 9.sp,
                                            style = if (isTron) com.example.ui.theme.TronType.body else MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                                        )
                                    }
                                }

                                Spacer(Modifier.height(6.dp))
                                // The tag row scrolls horizontally so the status, type, phone and
                                // connect tags stay on one line. For the type tag, MEME_VIDEO,
                                // VIDEO_ACTION, FAMILY_REMOTE, STAFF_ASSIGNED and FOLLOW_UP have
                                // their own labels. Every other alarmType, including plain MEME
                                // and CALL, gets the call tag.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Alarm class details tag
                                    val contentType = when (entity.alarmType) {
                                        "MEME_VIDEO" -> WhoCallerStrings.tagMeme
                                        "VIDEO_ACTION" -> WhoCallerStrings.tagVideo
                                        "FAMILY_REMOTE" -> "FAMILY"
                                        "STAFF_ASSIGNED" -> "STAFF"
                                        "FOLLOW_UP" -> "FOLLOW UP"
                                        else -> WhoCallerStrings.tagCall
                                    }

                                    // There are three states. An enabled one-time alarm shows
                                    // the scheduled label, an enabled repeating one the active
                                    // label, and any disabled alarm shows the off label whatever
                                    // calendarActive holds.
                                    val statusLabel = if (entity.isEnabled) {
                                        if (entity.repeatType == "ONCE") WhoCallerStrings.statusScheduled else WhoCallerStrings.statusActive
                                    } else {
                                        WhoCallerStrings.statusOff
                                    }

                                    // Active Tag
                                    if (isTron) {
                                        // Status colour depends only on isEnabled, so scheduled
                                        // and active share the bright tone. The type tag is bright
                                        // only for FAMILY_MEMBER targets.
                                        AlarmNeonTag(
                                            label = statusLabel,
                                            color = if (entity.isEnabled) TronGoldBright else TronTextSecondary
                                        )
                                        AlarmNeonTag(
                                            label = contentType,
                                            color = if (entity.targetType == "FAMILY_MEMBER") TronGoldBright else AppColors.toneHi
                                        )
                                    } else {
                                        // Material tags follow the same rules: tertiary for
                                        // enabled status and gray for off, primary for family
                                        // targets and secondary otherwise.
                                        Text(
                                            text = statusLabel,
                                            fontSize = fluid(8.sp),
                                            fontWeight = FontWeight.Bold,
                                            color = if (entity.isEnabled) MaterialTheme.colorScheme.tertiary else Color.Gray,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(if (entity.isEnabled) MaterialTheme.colorScheme.tertiary.copy(alpha = 0.15f) else Color.LightGray.copy(alpha = 0.2f))
                                                .padding(horizontal = 4.dp, vertical = 1.dp)
                                        )
                                        Text(
                                            text = contentType,
                                            fontSize = fluid(8.sp),
                                            fontWeight = FontWeight.Bold,
                                            color = if (entity.targetType == "FAMILY_MEMBER") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(4.dp))
                                                .background(if (entity.targetType == "FAMILY_MEMBER") MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.secondary.copy(alpha = 0.15f))
                                                .padding(horizontal = 4.dp, vertical = 1.dp)
                                        )
                                    }

                                    // Dynamic Target Mobile (phone) info
                                    if (!entity.targetPhone.isBlank()) {
                                        // Shown only when a non-blank target number is stored. Its
                                        // highlight reflects the failsafe retry and is muted when
                                        // that is off.
                                        if (isTron) {
                                            AlarmNeonTag(
                                                label = "📱 ${WhoCallerStrings.tagReliable}",
                                                color = if (entity.failsafeEnabled) TronGoldBright else TronTextSecondary
                                            )
                                        } else {
                                            Text(
                                                text = "📱 ${WhoCallerStrings.tagReliable}",
                                                fontSize = fluid(8.sp),
                                                fontWeight = FontWeight.ExtraBold,
                                                color = if (entity.failsafeEnabled) MaterialTheme.colorScheme.primary else Color.Gray,
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(if (entity.failsafeEnabled) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.LightGray.copy(alpha = 0.2f))
                                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                                            )
                                        }
                                    }
                                }
                                
                                Spacer(Modifier.height(8.dp))
                                // Edit and Delete each take weight(1f), splitting the row evenly
                                // at a fixed 34dp height.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Edit Configuration button
                                    if (isTron) {
                                        // Edit sets the entity before raising the flag. The dialog
                                        // block at the end of the function composes once
                                        // alarmToEdit is non-null.
                                        TronNeonActionPill(
                                            text = "Edit",
                                            icon = Icons.Default.Settings,
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(34.dp),
                                            color = TronGoldBright,
                                            active = true,
                                            onClick = {
                                                alarmToEdit.value = entity
                                                showAddOrEditDialog.value = true
                                            }
                                        )
                                    } else {
                                        OutlinedButton(
                                            onClick = {
                                                alarmToEdit.value = entity
                                                showAddOrEditDialog.value = true
                                            },
                                            modifier = Modifier.weight(1f).height(34.dp),
                                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                            shape = AppShape.chip,
                                            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                                        ) {
                                            Text("⚙️ Edit", fontSize = fluid(10.sp), color = MaterialTheme.colorScheme.primary)
                                        }
                                    }

                                    // Soft-delete / Delete options
                                    if (isTron) {
                                        // Delete runs at once with no confirmation step. The
                                        // alarm is cancelled and deleted on the composition scope.
                                        TronNeonActionPill(
                                            text = "Delete",
                                            icon = Icons.Default.Delete,
                                            modifier = Modifier
                                                .weight(1f)
                                                .height(34.dp),
                                            active = true,
                                            color = AppColors.statusMissed,
                                            onClick = {
                                                coroutineScope.launch {
                                                    // The Toast below runs only after the delete
                                                    // returns. There is no try block here, unlike the
                                                    // save path, so an exception ends the coroutine
                                                    // before the Toast.
                                                    com.example.util.CallAlarmScheduler.cancelAlarm(context, entity.id)
                                                    db.callAlarmDao().deleteAlarmById(entity.id)
                                                    // This handler changes no local state. The card goes
                                                    // away or stays depending on what the getAllAlarms
                                                    // flow emits next.
                                                    Toast.makeText(context, "Alarm removed from Calendar Matrix.", Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        )
                                    } else {
                                        // Material twin of the Tron delete with the same
                                        // arguments; the two must be changed together.
                                        Button(
                                            onClick = {
                                                coroutineScope.launch {
                                                    com.example.util.CallAlarmScheduler.cancelAlarm(context, entity.id)
                                                    db.callAlarmDao().deleteAlarmById(entity.id)
                                                    Toast.makeText(context, "Alarm removed from Calendar Matrix.", Toast.LENGTH_SHORT).show()
                                                }
                                            },
                                            modifier = Modifier.weight(1f).height(34.dp),
                                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                            shape = AppShape.chip,
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = AppColors.statusMissed,
                                                contentColor = Color.White
                                            )
                                        ) {
                                            Text("🗑️ Delete", fontSize = fluid(10.sp), fontWeight = FontWeight.Bold)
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

    // Display Add/Edit Configuration Dialog
    val sourceEntity = alarmToEdit.value
    // The dialog is composed only while an alarm is chosen for editing. Clearing alarmToEdit, on
    // dismiss or after a save attempt, removes it from composition.
    if (sourceEntity != null) {
        // The dialog receives the entity to edit plus the visibility flag. onSave hands back the
        // edited entity, which this screen then writes and arms.
        com.example.ui.components.AddOrEditSmartAlarmDialog(
            initialAlarm = sourceEntity,
            isEditing = true,
            onDismiss = { alarmToEdit.value = null },
            onSave = { savedEntity ->
                coroutineScope.launch {
                    try {
                        // Whether an alarm is new is decided from the id alone: id 0 has not been
                        // stored yet and is inserted, any other id is updated.
                        val isNew = savedEntity.id == 0L
                        val stored = if (isNew) {
                            savedEntity.copy(id = db.callAlarmDao().insertAlarm(savedEntity))
                        } else {
                            db.callAlarmDao().updateAlarm(savedEntity)
                            savedEntity
                        }
                        
                        // Arming happens only after the write returns. If insert or update throws,
                        // control jumps to the catch and scheduling is skipped.
                        com.example.util.CallAlarmScheduler.scheduleAlarm(context, stored)
                        
                        Toast.makeText(context, "⏰ Master calendar updated seamlessly!", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // An exception from the write, the manager lookup or arming lands here,
                        // and its message is shown in a short Toast. Execution then continues to
                        // the line that closes the dialog.
                        Toast.makeText(context, "Failed to store alarm changes: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                    // Runs after both success and failure, so the dialog closes either way. The
                    // edited values are not kept after a failed save.
                    alarmToEdit.value = null
                }
            }
        )
    }
}

/** The short labels of the agenda cards' status and type tags. */
private object WhoCallerStrings {
    const val tagMeme = "MEME"
    const val tagVideo = "VIDEO"
    const val tagCall = "CALL"
    const val tagReliable = "RELIABLE"
    const val statusScheduled = "SCHEDULED"
    const val statusActive = "ACTIVE"
    const val statusOff = "OFF"
}

/** True when the enabled [entity] next triggers within the calendar day of [day]. */
private fun alarmFallsOnDay(entity: CallAlarmEntity, day: Calendar): Boolean {
    if (!entity.isEnabled) return false
    val now = System.currentTimeMillis()
    val dayStart = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val dayEnd = (dayStart.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
    val from = if (entity.repeatType == "ONCE") now else maxOf(now, dayStart.timeInMillis - 1)
    val next = com.example.util.AlarmTriggerPolicy.nextTriggerAtMillis(from, entity.hour, entity.minute, entity.repeatType)
    return next >= dayStart.timeInMillis && next < dayEnd.timeInMillis
}

/** A small chamfered Tron tag: [label] in [color] over a faint fill of the same colour. */
@Composable
private fun AlarmNeonTag(label: String, color: Color) {
    Text(
        text = label,
        color = color,
        style = com.example.ui.theme.TronType.hudCaption.copy(fontSize = 8.sp),
        modifier = Modifier
            .then(TronChamferSurface(3.dp, color.copy(alpha = 0.12f), color.copy(alpha = 0.5f), 1.dp, color.copy(alpha = 0.15f), 1.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}
