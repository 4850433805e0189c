/*
 * Shows a daily health-habit tracker that keeps its habit list, streak count and last active date
 * in SharedPreferences. On first composition it checks whether the stored date is an earlier day.
 * If so, it adjusts the streak from the share of habits completed, clears each habit's completion
 * fields and saves everything. The layout is handed to screenContent, which receives the
 * MutableState holders so it can change the list, the streak and the dialog flags. The add, edit,
 * remove and reset dialogs below each end by calling saveHabitsToDisk, which updates the in-memory
 * list and the stored JSON together.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronConsoleMenuContent
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon

import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
import com.example.ui.components.keepClearOfSystemBars
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.FeatureUsageTracker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import org.json.JSONArray

@Composable
fun DailyHealthTrackerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back gesture goes to the same onBack callback the screen passes to its content.
    BackHandler(enabled = true) { onBack() }

    val context = LocalContext.current

    DisposableEffect(Unit) {
        // Metering runs once each time the screen enters composition, and nothing is undone on
        // dispose.
        FeatureUsageTracker.ensureMeteringActive(context, "DAILY_HEALTH_TRACKER", "Screen Entry")
        onDispose { }
    }

    val preferences = remember { context.getSharedPreferences("who_health_tracker_prefs", Context.MODE_PRIVATE) }
    // Both date strings are computed once while the screen stays in composition, so they stay
    // fixed if it is left open past midnight.
    val todayDateStr = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    val todayLabel = remember { SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US).format(Date()) }

    // An empty string here marks first use and selects the branch that only records today's date.
    var lastActiveDate by remember { mutableStateOf(preferences.getString("last_active_date", "") ?: "") }
    // Falls back to 0 when no streak is stored. The state object itself is kept so screenContent
    // can change the streak.
    val streakDaysState = remember { mutableIntStateOf(preferences.getInt("health_streak_days", 0)) }
    var streakDays by streakDaysState

    val habitsState = remember { mutableStateOf(loadHabits(preferences)) }
    var habits by habitsState

    val showEditorDialogState = remember { mutableStateOf(false) }
    var showEditorDialog by showEditorDialogState
    val editingHabitState = remember { mutableStateOf<HealthHabit?>(null) }
    var editingHabit by editingHabitState
    val habitToDeleteState = remember { mutableStateOf<HealthHabit?>(null) }
    var habitToDelete by habitToDeleteState
    val showResetDialogState = remember { mutableStateOf(false) }
    var showResetDialog by showResetDialogState

    // Perform Reset checks on initialization
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, and only when a stored date exists and differs
        // from today.
        if (lastActiveDate.isNotEmpty() && lastActiveDate != todayDateStr) {
            // New day detected: Check if previous day was successfully maintained (streak)
            val completedCount = habits.count { it.isCompleted }
            val totalCount = habits.size
            val yesterdayDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time)

            // With 10 habits, 7 or more completed (7 >= 7.0) raises the streak, fewer than 3 (2 <
            // 3.0) sets it back to 1, and 3 to 6 leaves it unchanged. With an empty list, 0 >= 0
            // holds, so the streak still goes up. If the stored date is not yesterday, days were
            // skipped and the streak is set back to 1.
            if (lastActiveDate != yesterdayDateStr) {
                streakDays = 1
            } else if (completedCount >= totalCount * 0.7) {
                // Maintained! Increment streak
                streakDays++
            } else if (completedCount < totalCount * 0.3) {
                // Reset streak completely
                streakDays = 1
            }

            // Clear daily completion states
            val clearedHabits = habits.map { it.copy(currentValue = 0, isCompleted = false, completedAtTime = "") }
            // Setting the state makes the progress values below recompute from the cleared list.
            habits = clearedHabits

            // Save changes
            val jsonStr = JSONArray().apply {
                clearedHabits.forEach { put(it.toJson()) }
            }.toString()

            // One editor commits the date, the streak and the habits together, and apply() writes
            // them to disk asynchronously.
            preferences.edit()
                .putString("last_active_date", todayDateStr)
                .putInt("health_streak_days", streakDays)
                .putString("custom_habits_json_v2", jsonStr)
                .apply()

            lastActiveDate = todayDateStr
        } else if (lastActiveDate.isEmpty()) {
            // First time use
            preferences.edit().putString("last_active_date", todayDateStr).apply()
            // On first use the streak and habits are left as loaded.
            lastActiveDate = todayDateStr
        }
    }

    val completedHabitsCount = habits.count { it.isCompleted }
    val totalHabitsCount = habits.size
    // The zero-habit guard returns 0f instead of dividing 0 by 0.
    val progressFraction = if (totalHabitsCount > 0) (completedHabitsCount.toFloat() / totalHabitsCount) else 0f

    val isTron = com.example.ui.theme.WhoCallerThemeStyle.isTron()

    Surface(
        modifier = modifier
            .fillMaxSize()
            .testTag("daily_health_tracker_screen"),
        color = MaterialTheme.colorScheme.background
    ) {
        DailyHealthTrackerContent(
            isTron = isTron,
            total = totalHabitsCount,
            completed = completedHabitsCount,
            progress = progressFraction,
            onBack = onBack,
            subtitle = todayLabel,
            showAddHabit = showEditorDialogState,
            streakDays = streakDaysState,
            showResetDialog = showResetDialogState,
            habitsState = habitsState,
            preferences = preferences,
            habitToEdit = editingHabitState,
            habitToDelete = habitToDeleteState,
        )
    }

    // ── EDITOR DIALOG ──
    if (showEditorDialog) {
        // Passing null opens the dialog for a new habit, which onSave appends to the end of the
        // list.
        HabitEditorDialog(
            habit = null,
            onDismiss = { showEditorDialog = false },
            onSave = { newHabit ->
                val updated = habits + newHabit
                saveHabitsToDisk(preferences, habitsState, updated)
                showEditorDialog = false
            }
        )
    }

    // The edit dialog stays open while editingHabit is non-null. onSave replaces every entry whose
    // id matches the edited habit.
    editingHabit?.let { active ->
        HabitEditorDialog(
            habit = active,
            onDismiss = { editingHabit = null },
            onSave = { updatedHabit ->
                val updatedList = habits.map { if (it.id == updatedHabit.id) updatedHabit else it }
                saveHabitsToDisk(preferences, habitsState, updatedList)
                editingHabit = null
            }
        )
    }

    // Confirming removes every habit that shares the target's id, and cancelling only clears the
    // pending target.
    habitToDelete?.let { target ->
        TronConsoleAlertDialog(
            onDismissRequest = { habitToDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        val filtered = habits.filter { it.id != target.id }
                        saveHabitsToDisk(preferences, habitsState, filtered)
                        habitToDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { habitToDelete = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Remove Habit") },
            text = { Text("Are you sure you want to remove '${target.title}' from your daily health tracker?") },
            consoleLabel = "HABIT REMOVAL",
        )
    }

    if (showResetDialog) {
        // Like the new-day rollover, this reset clears isCompleted and also zeroes
        // currentCount and completedTime.
        TronConsoleAlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                Button(onClick = {
                    val resetHabits = habits.map { it.copy(currentValue = 0, isCompleted = false, completedAtTime = "") }
                    saveHabitsToDisk(preferences, habitsState, resetHabits)
                    showResetDialog = false
                }) {
                    Text("Reset")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showResetDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Reset Today's Progress") },
            text = { Text("This clears today's completion state for all habits.") },
            consoleLabel = "DAILY RESET",
        )
    }
}

/**
 * Assigns the state first so the UI updates at once, then writes the list under the same key the
 * new-day rollover uses.
 */
private fun saveHabitsToDisk(
    preferences: SharedPreferences,
    habitsState: MutableState<List<HealthHabit>>,
    habits: List<HealthHabit>,
) {
    habitsState.value = habits
    val jsonStr = JSONArray().apply {
        habits.forEach { put(it.toJson()) }
    }.toString()
    preferences.edit().putString("custom_habits_json_v2", jsonStr).apply()
}

/*
 * Renders a daily checklist of health habits: a header, an add-habit action, a compliance progress
 * card, and one card per habit. The main composable reads the habit list from a caller-owned
 * MutableState. Every toggle or counter change builds a new list, writes it back to that state and
 * passes it to HealthDataManager.saveHabits, so the screen and the saved copy change together.
 * Edit, delete and add actions do nothing but set caller-owned state holders (habitToEdit,
 * habitToDelete, showAddHabit). The progress bar follows the caller's progress fraction, while the
 * border colour uses a percentage recomputed from completed and total.
 */
/**
 * Stateless apart from the MutableState holders it receives. The counts, progress and subtitle
 * come from the caller, but habit changes are written straight into habitsState and preferences.
 */
@Composable
internal fun DailyHealthTrackerContent(isTron: Boolean, total: Int, completed: Int, progress: Float, onBack: () -> Unit, subtitle: String, showAddHabit: androidx.compose.runtime.MutableState<Boolean>, streakDays: androidx.compose.runtime.MutableIntState, showResetDialog: androidx.compose.runtime.MutableState<Boolean>, habitsState: androidx.compose.runtime.MutableState<List<HealthHabit>>, preferences: SharedPreferences, habitToEdit: androidx.compose.runtime.MutableState<HealthHabit?>, habitToDelete: androidx.compose.runtime.MutableState<HealthHabit?>) {
    // The whole screen is one scrolling Column, so every habit card is composed eagerly by forEach
    // rather than lazily.
    Column(modifier = Modifier.fillMaxSize().keepClearOfSystemBars().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Header
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title column whatever width is left after the 40dp back
                // button and the 12dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    // isTron picks the neon text style here and throughout the screen; both
                    // branches use the same fluid title size.
                    if (isTron) {
                        TronNeonText(
                            "Daily Health Tracker",
                            Modifier,
                            TronGold,
                            TronGoldBright,
                            MaterialTheme.typography.titleLarge.copy(fontSize = AppTokens.Health.headerTitleSize.fluid(), fontWeight = FontWeight.Bold),
                            12.dp
                        )
                    } else {
                        Text(
                            "Daily Health Tracker",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleLarge.copy(fontSize = AppTokens.Health.headerTitleSize.fluid(), fontWeight = FontWeight.Bold)
                        )
                    }
                    Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontSize = AppTokens.Type.labelSm.fluid()))
                }
            }

            // Add habit action
            if (isTron) {
                // remember with no keys keeps one lambda for the life of this composition, bound
                // to the showAddHabit holder seen on first composition.
                TronNeonButton(
                    remember { { setAddHabitVisible(showAddHabit, true) } },
                    Modifier.fillMaxWidth(),
                    "Add Habit",
                    Icons.Filled.Add,
                    TronGold
                )
            } else {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = remember { { setAddHabitVisible(showAddHabit, true) } },
                        modifier = Modifier.height(36.dp),
                        shape = AppShape.cut(20.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text("Add Habit")
                    }
                }
            }

            // Compliance Score Card
            val percentage = if (total > 0) {
                ((completed.toFloat() / total.toFloat()) * 100).toInt()
            } else 0

            // The bar animates toward the caller's progress over 700ms. It does not use
            // percentage, so the two stay in step only if the caller passes matching values.
            val animatedProgress = animateFloatAsState(
                targetValue = progress,
                animationSpec = tween(700, easing = FastOutSlowInEasing),
                label = "ComplianceProgress"
            )
            // A Tron card gets the radiant plate, a transparent container and no border. Otherwise
            // the border is green when percentage is at least 80 and indigo below. For example, 4
            // of 5 gives 80 and green, while 7 of 9 truncates 77.7 to 77 and gives indigo; a total
            // of 0 yields 0.
            Card(
                modifier = Modifier.fillMaxWidth().testTag("daily_compliance_score_card").then(if (isTron) Modifier.tronRadiantPlate(18.dp) else Modifier),
                shape = AppShape.cut(22.dp),
                colors = CardDefaults.cardColors(containerColor = if (isTron) Color.Transparent else Color(0xFF0F172A)),
                border = if (isTron) null else BorderStroke(1.2.dp, if (percentage >= 80) Color(0xFF10B981).copy(alpha = 0.6f) else Color(0xFF6366F1).copy(alpha = 0.5f)),
            ) {
                // The State object is passed rather than its value, so the animated value is read
                // inside the progress bar and not here.
                ComplianceCardContent(animatedProgress, isTron, percentage, completed, total, streakDays, showResetDialog)
            }

            // Checklist Title
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                if (isTron) {
                    // The count shown comes from the completed and total parameters, not from
                    // counting habitsState.
                    TronNeonText(
                        "Today's Checklist ($completed/$total)",
                        Modifier,
                        TronGold,
                        TronGoldBright,
                        MaterialTheme.typography.titleMedium.copy(fontSize = AppTokens.Health.titleSize.fluid(), fontWeight = FontWeight.Bold),
                        10.dp
                    )
                } else {
                    Text("Today's Checklist ($completed/$total)", color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Health.titleSize.fluid(), fontWeight = FontWeight.Bold)
                }
                Text("Tap to toggle \u2022 Tap icon to edit", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.micro.fluid())
            }

            // Iterates the list as it stood at composition. Each callback re-reads habitsState
            // when it fires, so it maps over the latest list.
            currentHabits(habitsState).forEach { habit ->
                val onToggle = remember(habit, preferences) {
                    {
                        // remember is keyed on the habit value, so after a toggle the changed
                        // habit produces a new lambda whose captured isCompleted matches the card
                        // again.
                        val nextCompleted = !habit.isCompleted
                        // Only the entry with the same id is replaced; every other habit passes
                        // through unchanged.
                        val updatedHabits = currentHabits(habitsState).map {
                            if (it.id == habit.id) it.copy(
                                isCompleted = nextCompleted,
                                currentValue = if (nextCompleted) {
                                    // For a counter, checking jumps currentValue to the target and
                                    // unchecking resets it to 0. For example, with 3 of 8, a check
                                    // gives 8 of 8 and a later uncheck gives 0 of 8. Non-counter
                                    // habits keep their value. A check also stamps the time as
                                    // hh:mm a in the US locale, such as "07:05 PM", and an uncheck
                                    // clears it to an empty string.
                                    if (it.isCounter) it.targetNumber else it.currentValue
                                } else {
                                    if (it.isCounter) 0 else it.currentValue
                                },
                                completedAtTime = if (nextCompleted) SimpleDateFormat("hh:mm a", Locale.US).format(Date()) else ""
                            ) else it
                        }
                        // Persists through the shared helper, which updates the in-memory state
                        // before saving.
                        saveHabitsToDisk(preferences, habitsState, updatedHabits)
                    }
                }
                // Receives a signed step: -1 from the minus button and 1 from the plus button.
                val onIncrement: (Int) -> Unit = remember(habit, preferences) {
                    { amount: Int ->
                        val updatedHabits = currentHabits(habitsState).map {
                            if (it.id == habit.id) {
                                // Clamped at zero, so decrementing 0 stays 0; there is no upper
                                // clamp, so 8 of 8 plus 1 becomes 9 of 8.
                                val newValue = (it.currentValue + amount).coerceAtLeast(0)
                                // Completion is derived from the count on every step. With a
                                // target of 8, going from 7 to 8 completes the habit and going
                                // back to 7 un-completes it. A target of 0 or less counts as
                                // complete at any value.
                                val isNowCompleted = newValue >= it.targetNumber
                                it.copy(
                                    currentValue = newValue,
                                    isCompleted = isNowCompleted,
                                    completedAtTime = if (isNowCompleted && it.completedAtTime.isEmpty()) {
                                        // The time is stamped only when none is stored yet.
                                        SimpleDateFormat("hh:mm a", Locale.US).format(Date())
                                    } else {
                                        // The stored time is otherwise kept, even when the count
                                        // drops below the target, so the "Completed" subtitle can
                                        // remain while the checkbox is clear.
                                        it.completedAtTime
                                    }
                                )
                            } else it
                        }
                        saveHabitsToDisk(preferences, habitsState, updatedHabits)
                    }
                }
                // Edit and delete only publish the chosen habit into the caller's holders; these
                // functions never read those holders back.
                val onEdit = remember(habit) { { editHabit(habit, habitToEdit) } }
                val onDelete = remember(habit) { { deleteHabit(habit, habitToDelete) } }
                // The habit value is passed so the card redraws from the same copy the callbacks
                // were keyed on.
                HabitCardItem(habit, onToggle, onIncrement, onEdit, onDelete)
            }
            // Trailing space at the end of the scrolling column.
            Spacer(Modifier.height(30.dp))
        }
}

/**
 * Uses the ColumnScope receiver because it is called inside the Card's column content; it draws
 * only the progress bar.
 */
@Composable
private fun ColumnScope.ComplianceCardContent(animatedProgress: State<Float>, isTron: Boolean, complianceScore: Int, complianceCompletedCount: Int, complianceTotalCount: Int, streakDays: androidx.compose.runtime.MutableIntState, showResetDialog: androidx.compose.runtime.MutableState<Boolean>) {
    // The dashboard draws the header, score, badge, animated bar, streak and reset control; its
    // reset button only raises showResetDialog, which the screen answers with its reset dialog.
    DailyComplianceDashboard(complianceCompletedCount, complianceTotalCount, complianceScore, animatedProgress, streakDays, showResetDialog, isTron)
}

private fun dailyStreakDays(state: MutableIntState): Int = state.intValue

private fun setResetPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun progressFraction(state: State<Float>): Float = state.value

/**
 * Wrapper used by both add-habit buttons, which only ever pass true.
 */
private fun setAddHabitVisible(showAddHabit: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showAddHabit.value = value
}


/**
 * The single read point for the list, used both at composition and inside the click callbacks.
 */
private fun currentHabits(habitsState: androidx.compose.runtime.MutableState<List<HealthHabit>>): List<HealthHabit> = habitsState.value

/**
 * Assigning the habit is the only effect.
 */
private fun editHabit(habit: HealthHabit, habitToEdit: androidx.compose.runtime.MutableState<HealthHabit?>) {
    habitToEdit.value = habit
}

/**
 * Assigning the habit is the only effect; the list is not changed here.
 */
private fun deleteHabit(habit: HealthHabit, habitToDelete: androidx.compose.runtime.MutableState<HealthHabit?>) {
    habitToDelete.value = habit
}


/*
 * Renders the daily compliance card as a Compose column: a header, the percentage in large type, a
 * status badge, a progress bar, a streak line and a reset button. All figures come from the
 * caller, and the function derives only labels and colors from percent and the neonEnabled switch.
 * That switch chooses between Tron theme colors and a fixed palette. State arrives as State and
 * MutableState holders read through helper functions. The only outward effect is the reset button
 * setting resetPending to true, so any real reset is left to whoever observes that flag.
 */
// Card body of the daily compliance dashboard: header, percentage, status badge,
// progress bar, streak counter and reset control.
// Helpers used here and declared elsewhere in this file:
//   private fun dailyStreakDays(state: MutableIntState): Int
//   private fun setResetPending(state: MutableState<Boolean>, value: Boolean)
//   private fun progressFraction(state: State<Float>): Float
@Composable
private fun ColumnScope.DailyComplianceDashboard(
    compliantCount: Int,
    totalCount: Int,
    percent: Int,
    progress: State<Float>,
    streakState: MutableIntState,
    resetPending: MutableState<Boolean>,
    neonEnabled: Boolean
) {
    // Fixed palette for the non-neon look. The status badge uses these tiers even in neon mode,
    // because its colors never consult neonEnabled.
    val labelTxtGood = Color(0xFF10B981)
    val labelTxtMid = Color(0xFF38BDF8)
    val labelTxtWarn = Color(0xFFFBBF24)
    val labelTxtBad = Color(0xFFEF4444)
    val sub = Color(0xFF94A3B8)

    // The outer column pads the whole card by 18dp. The inner column keeps the header and the
    // percentage together with only 2dp between them.
    Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // ── Header: label + small badge ──
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both branches show the same label; neon mode adds a gold glow with an 8dp effect
                // radius, while plain mode uses the muted sub color.
                if (neonEnabled) {
                    TronNeonText(
                        text = "Daily Compliance",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        ),
                        glowRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "Daily Compliance",
                        color = sub,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text("📊", fontSize = 13.sp)
            }

            Spacer(Modifier.height(2.dp))

            // ── Huge compliance percentage ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom
            ) {
                // In neon mode the number is always TronGold. Otherwise the cutoffs are 80 and 50,
                // so 85 is labelTxtGood, 60 is labelTxtMid and 40 is labelTxtWarn. These cutoffs
                // differ from the badge's 75 and 50: at 60 this text is labelTxtMid while the
                // badge shows labelTxtWarn.
                Text(
                    "${percent}%",
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 32.sp,
                    color = if (neonEnabled) TronGold else when {
                        percent >= 80 -> labelTxtGood
                        percent >= 50 -> labelTxtMid
                        else -> labelTxtWarn
                    }
                )
                // weight(1f) gives the caption the rest of the row, so the percentage keeps its
                // natural width. The 5dp bottom padding lifts the smaller text toward the
                // bottom-aligned large number.
                Text(
                    text = " Compliant Today",
                    color = if (neonEnabled) TronTextBody else Color(0xFFCBD5E1),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp, bottom = 5.dp)
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // ── Status badges row ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            // Only exactly 100 earns the Perfect label. A value above 100 falls to High Compliance
            // and a negative one to Needs Action, because the checks run top to bottom.
            val statusLabel = when {
                percent == 100 -> "🏆 100% Perfect"
                percent >= 75 -> "⭐ High Compliance"
                percent >= 50 -> "⚡ In Progress"
                else -> "⚠️ Needs Action"
            }
            // The color tiers mirror the label tiers one for one, so each badge text always pairs
            // with its own color.
            val statusColor = when {
                percent == 100 -> labelTxtGood
                percent >= 75 -> labelTxtMid
                percent >= 50 -> labelTxtWarn
                else -> labelTxtBad
            }
            // The badge fill is the status color at 18% alpha, so the label text and its
            // background are always the same hue.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = statusColor.copy(alpha = 0.18f)
            ) {
                Text(
                    text = statusLabel,
                    color = statusColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
        }

        // The bar below receives a lambda rather than a value, so progressFraction(progress) is
        // evaluated inside the indicator each time it asks for progress, not once here.
        Spacer(Modifier.height(14.dp))

        // ── Large progress bar ──
        LinearProgressIndicator(
            progress = { progressFraction(progress) },
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp)),
            color = if (neonEnabled) TronGold else when {
                // The bar uses the same 80 and 50 cutoffs as the percentage text, so the number
                // and the bar always share a color. The 5dp corner clip is half the 10dp height,
                // which fully rounds the ends.
                percent >= 80 -> labelTxtGood
                percent >= 50 -> labelTxtMid
                else -> labelTxtWarn
            },
            trackColor = if (neonEnabled) TronSurfaceVariant else Color(0xFF1E293B)
        )

        Spacer(Modifier.height(14.dp))

        // ── Streak counter + reset button ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Giving this inner row weight(1f) lets it absorb the spare width, which pins the
            // reset button to the trailing edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                Text("🔥", fontSize = 18.sp)
                Spacer(Modifier.width(6.dp))
                // The streak count is read through dailyStreakDays in both branches, so the number
                // is the same whichever look is active.
                if (neonEnabled) {
                    TronNeonText(
                        text = "${dailyStreakDays(streakState)} Day Streak",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        glowRadius = 8.dp
                    )
                } else {
                    Text(
                        text = "${dailyStreakDays(streakState)} Day Streak",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The counts are shown exactly as passed and are never checked against percent.
                // Keeping them consistent with each other is left to the caller.
                Text(
                    text = "•  $compliantCount of $totalCount Conquered",
                    color = if (neonEnabled) TronTextSecondary else sub,
                    fontSize = 12.sp
                )
            }

            // Reset button
            IconButton(
                onClick = { setResetPending(resetPending, true) },
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(if (neonEnabled) TronSurfaceVariant else Color(0xFF1E293B))
            ) {
                // The 16dp glyph sits inside a 48dp button. In the modifier chain above, the clip
                // comes before background, so the fill is drawn as a circle. A tap only calls
                // setResetPending with true, and the streak and counts shown here change only when
                // the caller supplies new values.
                TronIcon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = "Reset Today",
                    modifier = Modifier.size(16.dp),
                    tint = if (neonEnabled) TronGold else sub
                )
            }
        }
    }
}

/*
 * Shows the daily health-habit checklist and keeps it in Compose state. HabitCardItem draws one
 * habit and sends card taps, checkbox changes, increments, edits and deletes up through callbacks.
 * The private on* handlers handle those events. Each one reads the current list from stateHabits,
 * builds a new list and passes it with the SharedPreferences to saveHabitsToDisk, then closes the
 * matching dialog state and posts a message through TronConsoleNotifier. Edit and delete happen in
 * two steps: onEdit and onDelete only record the habit, and onUpdateHabit and onDeleteConfirm
 * apply the change.
 */
// Category icon mapping


/**
 * These setters only write the value of the state object they are given; recomposition then shows
 * or hides the dialog that reads it.
 */
private fun setAddDialogVisible(st: MutableState<Boolean>, v: Boolean) { st.value = v }

private fun setDeletingHabit(st: MutableState<HealthHabit?>, v: HealthHabit?) { st.value = v }

private fun setResetDialogVisible(st: MutableState<Boolean>, v: Boolean) { st.value = v }

private fun getHabits(stateHabits: MutableState<List<HealthHabit>>) = stateHabits.value



/**
 * This only marks the habit as being edited; the list is not touched until onUpdateHabit runs.
 */
private fun onEdit(habit: HealthHabit, stateEditingHabit: MutableState<HealthHabit?>) {
    setEditingHabit(stateEditingHabit, habit)
}

/**
 * This only stores the habit that is waiting for deletion; onDeleteConfirm does the removal.
 */
private fun onDelete(habit: HealthHabit, stateDeletingHabit: MutableState<HealthHabit?>) {
    setDeletingHabit(stateDeletingHabit, habit)
}

/**
 * The new habit goes at the end of the list, so it shows up last. The add dialog closes only after
 * the save call returns.
 */
private fun onAddHabit(newHabit: HealthHabit, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, stateAddDialogVisible: MutableState<Boolean>, context: Context) {
    saveHabitsToDisk(preferences, stateHabits, getHabits(stateHabits) + newHabit)
    setAddDialogVisible(stateAddDialogVisible, false)
    TronConsoleNotifier.notify(context, "Added '${newHabit.title}'! \uD83C\uDFAF")
}

/**
 * The whole entry with the matching id is replaced, so its progress and completion fields are
 * whatever updatedHabit holds. Clearing the editing state afterwards closes the editor.
 */
private fun onUpdateHabit(updatedHabit: HealthHabit, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, stateEditingHabit: MutableState<HealthHabit?>, context: Context) {
    val currentHabits = getHabits(stateHabits)
    val updatedHabits = currentHabits.map {
        if (it.id == updatedHabit.id) {
            updatedHabit
        } else {
            it
        }
    }
    saveHabitsToDisk(preferences, stateHabits, updatedHabits)
    setEditingHabit(stateEditingHabit, null)
    TronConsoleNotifier.notify(context, "Updated '${updatedHabit.title}'! \u270F\uFE0F")
}

private fun onDeleteConfirm(confirmDeleteHabit: HealthHabit, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, stateDeletingHabit: MutableState<HealthHabit?>, context: Context) {
    val currentHabits = getHabits(stateHabits)
    // The filter removes every entry with this id, not just the first one. If no entry matches,
    // the list is saved unchanged.
    val filteredHabits = currentHabits.filter { it.id != confirmDeleteHabit.id }
    saveHabitsToDisk(preferences, stateHabits, filteredHabits)
    // Clearing the deleting state after saving closes the confirmation dialog.
    setDeletingHabit(stateDeletingHabit, null)
    TronConsoleNotifier.notify(context, "Habit deleted")
}



@Composable
fun HabitCardItem(
    habit: HealthHabit,
    onToggleComplete: () -> Unit,
    onIncrementCounter: (Int) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // In Tron style the card is transparent and has no border, so tronRadiantPlate supplies its
    // look.
    val isTron = WhoCallerThemeStyle.isTron()
    Card(
        shape = AppShape.cut(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                isTron -> Color.Transparent
                // The when checks the style first, so the green tint for completed habits appears
                // only outside Tron style.
                habit.isCompleted -> Color(0xFF10B981).copy(alpha = 0.08f)
                else -> MaterialTheme.colorScheme.surface
            }
        ),
        // The Tron plate draws its own frame, so no border there
        border = if (isTron) {
            null
        } else {
            BorderStroke(
                1.dp,
                if (habit.isCompleted) {
                    Color(0xFF10B981).copy(alpha = 0.5f)
                } else {
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                }
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isTron) Modifier.tronRadiantPlate(16.dp) else Modifier)
            .clickable { onToggleComplete() }
    ) {
        HabitCardItemContent(habit, isTron, onToggleComplete, onEdit, onDelete, onIncrementCounter)
    }
}

/*
 * Builds the parts a daily health habit screen uses to list and edit habits: the edit and delete
 * entries of a habit card's dropdown menu, step helpers that turn a button press into a signed
 * count change, and a dialog that adds or edits a HealthHabit. The dialog copies the given habit,
 * or defaults when it is null, into local Compose state. The form rewrites that state, and on save
 * one HealthHabit is built from it and handed to onSave. Every colour choice branches on
 * WhoCallerThemeStyle.isTron(), choosing between fixed black and white tones and the MaterialTheme
 * colour scheme.
 */
// Menu entries of the habit card; each one closes the menu before running its action.
@Composable
private fun ColumnScope.HabitCardMenuItems(onEdit: () -> Unit, onDelete: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The ColumnScope receiver lets these entries be called only from column-scoped content, such
    // as a dropdown menu's item lambda. Setting menuExpanded to false is the only closing step
    // here, so the caller must pass the same flag its menu reads for visibility.
    DropdownMenuItem(
        text = { Text("Edit") },
        onClick = {
            menuExpanded.value = false
            onEdit()
        },
        leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
    )
    // Delete closes the menu the same way and then calls onDelete at once; no confirmation step
    // exists in this code.
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = {
            menuExpanded.value = false
            onDelete()
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
    )
}

// Counter buttons of the habit card: step down and step up.
private fun decrementHabit(onStep: (Int) -> Unit, step: Int) {
    // The direction travels in the sign: a step of 2 reaches onStep as -2, so one callback serves
    // both buttons.
    onStep(-step)
}

/**
 * Passes the step unchanged, so a step of 2 gives onStep(2); this mirrors decrementHabit.
 */
private fun incrementHabit(onStep: (Int) -> Unit, step: Int) {
    onStep(step)
}

/**
 * Serves both adding and editing. A null habit opens a form filled with defaults, and a non-null
 * one pre-fills the form from that habit. Saving always goes through onSave with the finished
 * HealthHabit, while onDismiss runs only from the dialog's dismiss request and the cancel button.
 */
@Composable
fun HabitEditorDialog(habit: HealthHabit?, onDismiss: () -> Unit, onSave: (HealthHabit) -> Unit) {
    // Chooses only the heading text; whether save copies or creates is decided separately, by
    // habit being null inside saveHabit.
    val isEditing = habit != null
    // Each field is seeded from habit only on first composition, since remember has no key here;
    // editing a different habit needs the dialog to leave composition and enter it again.
    var title by remember { mutableStateOf(habit?.title ?: "") }
    var subtitle by remember { mutableStateOf(habit?.subtitle ?: "") }
    // The default emoji string is not among the emojis entries, so no picker circle shows as
    // selected until one is tapped.
    var iconEmoji by remember { mutableStateOf(habit?.iconEmoji ?: "\u2728") }
    // The default "DAILY" is also the last category chip, and it falls to the else branch of the
    // accent colour choice.
    var category by remember { mutableStateOf(habit?.category ?: "DAILY") }
    var isCounter by remember { mutableStateOf(habit?.isCounter ?: false) }
    // The target is held as text so the field can be edited freely, even emptied; it becomes an
    // Int only at save.
    var targetNumber by remember { mutableStateOf(habit?.targetNumber?.toString() ?: "1") }
    var unit by remember { mutableStateOf(habit?.unit ?: "") }

    // Picker options in display order; a circle counts as selected by plain string equality with
    // iconEmoji.
    val emojis = listOf(
        "\ud83d\udc8a", "\ud83d\udeb6", "\ud83c\udf57", "\ud83c\udf4e", "\ud83d\udca7", "\ud83c\udfcb\ufe0f",
        "\ud83e\uddd8", "\ud83d\udcd6", "\ud83e\udd66", "\u2615", "\ud83c\udfc3", "\ud83c\udfca",
        "\ud83d\udeb4", "\ud83d\udecc", "\ud83e\udd51", "\ud83e\udd57"
    )
    // The chip labels are also the stored category values, and the colour when in saveHabit
    // matches on these same strings, so renaming one here needs the same change there.
    val categories = listOf("WELLNESS", "FITNESS", "NUTRITION", "HYDRATION", "MINDFULNESS", "DAILY")

    // Remembered against habit and onSave, so a new lambda is made only when either changes. It
    // still sees the latest input, because the delegated locals read their remembered state
    // holders at the moment of the click.
    val saveHabit: () -> Unit = remember(habit, onSave) {
        {
            // A blank title returns without calling onSave, the same rule that disables the save
            // button.
            if (!title.isBlank()) {
                // Text that is not a whole number falls back to 1: "" or "two" give 1, and "12"
                // gives 12. The target is stored even when isCounter is false.
                val target = targetNumber.toIntOrNull() ?: 1
                // Accent colour follows the chosen category
                val color = when (category) {
                    "NUTRITION" -> 0xFF10B981L
                    "FITNESS" -> 0xFF3B82F6L
                    "WELLNESS" -> 0xFFEF4444L
                    "MINDFULNESS" -> 0xFF8B5CF6L
                    "HYDRATION" -> 0xFF06B6D4L
                    else -> 0xFF6366F1L
                }
                // When editing, copy keeps every property not listed here from the original habit,
                // while a new habit is marked isCustom = true. The accent colour is recomputed
                // from category on every save, so an edited habit's old colour is replaced;
                // switching it to FITNESS, for example, stores 0xFF3B82F6L.
                val updated = habit?.copy(
                    title = title,
                    subtitle = subtitle,
                    iconEmoji = iconEmoji,
                    category = category,
                    isCounter = isCounter,
                    targetNumber = target,
                    unit = unit,
                    colorHex = color
                ) ?: HealthHabit(
                    title = title,
                    subtitle = subtitle,
                    iconEmoji = iconEmoji,
                    category = category,
                    isCounter = isCounter,
                    targetNumber = target,
                    unit = unit,
                    colorHex = color,
                    isCustom = true
                )
                // Saving only reports the habit; the dialog stays on screen until the caller
                // removes it from composition.
                onSave(updated)
            }
        }
    }

    // Read once at the top, so the card, picker, switch and buttons all branch on the same value
    // within one composition.
    val isTron = WhoCallerThemeStyle.isTron()

    // Tapping outside or pressing back calls onDismiss directly, and unsaved edits are lost
    // because they live only in this dialog's state.
    Dialog(onDismissRequest = onDismiss) {
        // In the Tron style the container turns transparent and tronRadiantPlate joins the
        // modifier chain; otherwise the card uses the surface colour.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .then(if (isTron) Modifier.tronRadiantPlate(18.dp) else Modifier),
            shape = AppShape.cut(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface
            )
        ) {
            Column(modifier = Modifier.padding(22.dp)) {
                // Only the heading depends on isEditing; every field below is the same for both
                // modes.
                Text(text = if (isEditing) "EDIT HABIT" else "ADD NEW HABIT", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp, letterSpacing = 1.5.sp, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(12.dp))

                // Emoji scroll/select
                Text(text = "Select Emoji Icon", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(4.dp))

                // Sixteen 38 dp circles with 8 dp gaps span 16×38 + 15×8 = 728 dp, more than most
                // dialog widths, so the row scrolls sideways with its own remembered position.
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Tapping a circle just writes its string into iconEmoji. Selection is drawn
                    // by three values that change together: a filled background, a 2 dp border
                    // instead of 1 dp, and a stronger border colour.
                    emojis.forEach { emo ->
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(
                                    if (iconEmoji == emo) {
                                        // The selected fill is solid black in Tron and a 20% tint
                                        // of the primary colour otherwise.
                                        if (isTron) Color.Black else MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                    } else {
                                        Color.Transparent
                                    }
                                )
                                .border(
                                    width = if (iconEmoji == emo) 2.dp else 1.dp,
                                    color = if (iconEmoji == emo) {
                                        // The selected border is full white or full primary,
                                        // against a faint 25% white or 20% outline border on
                                        // unselected circles.
                                        if (isTron) Color.White else MaterialTheme.colorScheme.primary
                                    } else {
                                        if (isTron) Color.White.copy(alpha = 0.25f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
                                    },
                                    shape = androidx.compose.foundation.shape.CircleShape
                                )
                                .clickable { iconEmoji = emo },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = emo, fontSize = 18.sp)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Title Parameter
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    label = { Text("Habit Title") },
                    placeholder = { Text("e.g. Drink Water") },
                    singleLine = true
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Category Configuration
                Text(text = "Health Category", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(4.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The chip equal to category shows as selected, and tapping a chip sets it. If
                    // an edited habit's category is not in the list, no chip is selected, but that
                    // value is kept and saved until another chip is tapped.
                    categories.forEach { cat ->
                        FilterChip(
                            selected = category == cat,
                            onClick = { category = cat },
                            label = {
                                Text(text = cat, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
                            }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Tracking mode: numeric counter or simple checkbox
                Text(text = "Completion Tracking Style", fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(modifier = Modifier.height(4.dp))

                // The switch flips isCounter, which both relabels the mode and decides which input
                // fields appear below.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = isCounter,
                        onCheckedChange = { isCounter = it },
                        modifier = Modifier,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = if (isTron) Color.White else MaterialTheme.colorScheme.primary,
                            checkedTrackColor = if (isTron) Color.White.copy(alpha = 0.24f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                        )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (isCounter) "Numeric Counter (+/-)" else "Simple Checkbox (Done)",
                        fontSize = 12.sp,
                        color = if (isTron) Color.White else MaterialTheme.colorScheme.onSurface
                    )
                }

                // Only the fields for the current mode are shown, but hidden fields keep their
                // values and are all saved. A counter habit still saves its subtitle, and a
                // checkbox habit still saves its target and unit.
                if (isCounter) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Target Count & unit config
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The number keyboard is only a hint; any text can still arrive here, and
                        // it is parsed only at save.
                        OutlinedTextField(
                            value = targetNumber,
                            onValueChange = { targetNumber = it },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            label = { Text("Target Count") },
                            placeholder = { Text("1") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )

                        OutlinedTextField(
                            value = unit,
                            onValueChange = { unit = it },
                            modifier = Modifier.weight(1.1f),
                            shape = RoundedCornerShape(12.dp),
                            label = { Text("Unit") },
                            placeholder = { Text("e.g. cups, shots") },
                            singleLine = true
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.height(12.dp))
                    // The subtitle is shown only in checkbox mode, and leaving it empty saves an
                    // empty string.
                    OutlinedTextField(
                        value = subtitle,
                        onValueChange = { subtitle = it },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        label = { Text("Description Details (Optional)") },
                        placeholder = { Text("e.g. Morning hydration") },
                        singleLine = true
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Cancel calls onDismiss without building or reporting a habit.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text("CANCEL", fontWeight = FontWeight.ExtraBold, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    // Enabled only while the title has non-blank text, so an empty or spaces-only
                    // title shows the button in its 40% alpha disabled colour.
                    Button(
                        onClick = saveHabit,
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = title.isNotBlank(),
                        shape = AppShape.cut(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.primary,
                            contentColor = if (isTron) Color.White else MaterialTheme.colorScheme.onPrimary,
                            disabledContainerColor = if (isTron) Color.Transparent.copy(alpha = 0.4f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
                        )
                    ) {
                        Text("SAVE ITEM", fontWeight = FontWeight.ExtraBold, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/*
 * Renders the body of a habit editor card in one of two looks, a Tron neon style or a plain
 * Material style, chosen by isTron. Every input lives in a MutableState supplied by the caller.
 * The form reads each value through a habitEditor getter and passes each edit to a matching setter
 * or select function, so the caller owns the data and the form redraws from it on recomposition.
 * isEditing only switches the title and button wording between creating and updating. onSave and
 * onCancel are called with no arguments, so the caller must read the current states itself when
 * saving. Because the function extends ColumnScope, it can only be called inside a Column.
 */
// Content of the habit editor card: name, description, emoji, category, numeric target
// fields and the save and cancel actions.

/*
 * Writes Compose state holders through small setters, reads a float state, and rebuilds the habit
 * list from a JSON array stored under one preferences key. The updateEditorField wrappers take the
 * text first and the state second, then forward to the setEditorField setters, which take them in
 * the opposite order.
 */
// Small private helpers for the daily health tracker screen: state setters used by the habit
// editor and the screen, a float reader, and a loader that reads saved custom habits from
// shared preferences and falls back to the default habits.
private fun updateEditorField3(s: String, state: MutableState<String>) { setEditorField8(state, s) }
/**
 * Forwards to setEditorField8, the same target as updateEditorField3, so both write the given
 * state in the same way.
 */
private fun updateEditorField4(s: String, state: MutableState<String>) { setEditorField8(state, s) }
private fun updateEditorField5(s: String, state: MutableState<String>) { setEditorField11(state, s) }

private fun loadHabits(prefs: SharedPreferences): List<HealthHabit> {
    // A missing key returns the defaults without any parsing.
    val json = prefs.getString("custom_habits_json_v2", null) ?: return HealthHabit.getDefaultHabits()
    // An empty string would fail to parse as a JSON array, so it returns the defaults before
    // parsing.
    if (json.isEmpty()) return HealthHabit.getDefaultHabits()
    return try {
        val arr = org.json.JSONArray(json)
        val list = mutableListOf<HealthHabit>()
        // If any element is not a JSON object, or HealthHabit.fromJson throws on it, control jumps
        // to the catch, and the defaults replace every saved habit.
        for (i in 0 until arr.length()) {
            list.add(HealthHabit.fromJson(arr.getJSONObject(i)))
        }
        // A stored "[]" parses but yields no habits, so the defaults are returned instead of an
        // empty parsed list.
        if (list.isEmpty()) HealthHabit.getDefaultHabits() else list
    } catch (_: Exception) {
        HealthHabit.getDefaultHabits()
    }
}

private fun readFloat(state: State<Float>): Float = state.value

private fun setScreenText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Writing intValue sets the Int directly, without boxing it.
 */
private fun setScreenInt(state: MutableIntState, i: Int) { state.intValue = i }

private fun setHabitList(state: MutableState<List<HealthHabit>>, list: List<HealthHabit>) { state.value = list }

private fun setSelectedHabit(state: MutableState<HealthHabit>, habit: HealthHabit) { state.value = habit }

private fun setEditingHabit(state: MutableState<HealthHabit?>, habit: HealthHabit?) { state.value = habit }

private fun setEditorField2(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField5(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField8(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField11(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField17(state: MutableState<String>, s: String) { state.value = s }

private fun setEditorField20(state: MutableState<String>, s: String) { state.value = s }

/*
 * Draws the body of one habit card from a HealthHabit and sends every user action back out through
 * the onToggle, onEdit, onDelete and onStep callbacks, so the card never changes the habit itself.
 * isHighlighted switches the icon circle, title, menu glyph, checkbox, counter text and increment
 * button from the habit's own colorHex to the TronGold palette. The only state the card owns is
 * whether its overflow menu is open. The counter controls appear only for counter habits, and
 * their step size is derived from the habit's target.
 */
// Body of one habit card: the icon, title, category badge, status lines, overflow menu,
// completion checkbox and the counter controls.
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.HabitCardItemContent(
    habit: HealthHabit,
    isHighlighted: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onStep: (Int) -> Unit
) {
    // The 14dp inner padding holds every row below, so the icon row and the counter row line up on
    // the same edges.
    Column(Modifier.fillMaxWidth().padding(14.dp)) {
        // Row 1: Icon + Title + Category + Menu + Checkbox
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon circle is tinted at low alpha, gold at 0.18 when highlighted and the
            // habit's own color at 0.15 otherwise, so the emoji stays readable over it.
            Box(
                modifier = Modifier
                    .size(AppTokens.Health.iconSize)
                    .clip(CircleShape)
                    .background(
                        if (isHighlighted) TronGold.copy(alpha = 0.18f)
                        else Color(habit.colorHex).copy(alpha = 0.15f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The emoji is drawn as plain text and centred in the circle by the Box's
                // contentAlignment.
                Text(
                    text = habit.iconEmoji,
                    fontSize = fluid(AppTokens.Type.titleLg)
                )
            }

            // A fixed 12dp gap separates the icon from the weighted title column, which takes all
            // remaining width.
            Spacer(Modifier.width(12.dp))

            // Title & Stats Column
            Column(modifier = Modifier.weight(1f)) {
                // The highlighted branch hands the title to TronNeonText with the gold accent and
                // core colors and the same bold size as the plain branch.
                if (isHighlighted) {
                    // Tron neon title for highlighted cards
                    TronNeonText(
                        text = habit.title,
                        modifier = Modifier.fillMaxWidth(),
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontSize = fluid(AppTokens.Health.titleSize),
                            fontWeight = FontWeight.Bold
                        ),
                        glowRadius = 9.dp
                    )
                } else {
                    // A plain title is clamped to one line with an ellipsis, so a long title
                    // cannot push the menu and checkbox off the row.
                    Text(
                        text = habit.title,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = fluid(AppTokens.Health.titleSize),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                // Small gap between the title and the category badge.
                Spacer(Modifier.height(3.dp))

                // Category Indicator Badge (using custom accent color)
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(habit.colorHex).copy(alpha = 0.12f)
                ) {
                    // The category is uppercased and kept to one unwrapped line, so a long
                    // category is cut off at the badge edge instead of wrapping.
                    Text(
                        text = habit.category.uppercase(),
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        fontSize = fluid(AppTokens.Health.categoryBadgeSize),
                        fontWeight = FontWeight.Bold,
                        color = Color(habit.colorHex),
                        maxLines = 1,
                        softWrap = false
                    )
                }

                // Logged Completion Timestamp Badge
                if (habit.isCompleted && habit.completedAtTime.isNotBlank()) {
                    // Both conditions must hold, so a completed habit with a blank completedAtTime
                    // shows no logged line at all.
                    Spacer(Modifier.height(2.dp))
                    // The time is shown exactly as stored in completedAtTime, with no formatting
                    // or parsing here.
                    Text(
                        text = "✓ Logged at ${habit.completedAtTime}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        fontSize = fluid(AppTokens.Health.loggedTimeBadgeSize),
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF10B981) // Complete green
                    )
                }

                // The subtitle is optional and may take up to two lines before it is ellipsized.
                if (habit.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = habit.subtitle,
                        fontSize = fluid(AppTokens.Health.subtitleSize),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Management overflow menu; its trigger gets a 48dp tap target while the
            // glyph stays small
            val menuOpenState = remember { mutableStateOf(false) }
            // The same MutableState is both read through this delegate and passed whole to the
            // menu content, so the menu items can close the menu by writing to it; remember keeps
            // it across recompositions of this card.
            var menuOpen by menuOpenState
            Box {
                // The 48dp IconButton gives a full touch target around the 18dp glyph, and a tap
                // only sets the flag that opens the menu.
                IconButton(onClick = { menuOpen = true }, modifier = Modifier.size(48.dp)) {
                    TronIcon(
                        Icons.Filled.MoreVert,
                        contentDescription = "Options",
                        modifier = Modifier.size(18.dp),
                        tint = if (isHighlighted) TronGold
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Tapping outside or pressing back clears the flag, which is the only other path
                // that closes the menu.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Tron console skin for the menu items
                    TronConsoleMenuContent {
                        // The edit and delete callbacks are forwarded unchanged along with the
                        // open-state holder.
                        HabitCardMenuItems(onEdit, onDelete, menuOpenState)
                    }
                }
            }

            // A 4dp gap keeps the menu button from touching the checkbox.
            Spacer(Modifier.width(4.dp))

            // Completion Checkbox
            Checkbox(
                checked = habit.isCompleted,
                onCheckedChange = { onToggle() },
                colors = CheckboxDefaults.colors(
                    checkedColor = if (isHighlighted) TronGold else Color(0xFF10B981),
                    uncheckedColor = if (isHighlighted) TronGold.copy(alpha = 0.55f)
                    else MaterialTheme.colorScheme.outline
                )
            )
        }

        // Row 2: Counter Progress (if isCounter)
        if (habit.isCounter) {
            // Counter habits get a divider and a second row; for other habits the card ends after
            // the first row.
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.2f)
            )
            Spacer(Modifier.height(8.dp))

            // SpaceBetween pushes the progress text to the left edge and the step buttons to the
            // right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // For example, currentValue 3, targetNumber 8 and unit "glasses" give "3 / 8
                // glasses". Its color checks highlight first, then completion, then the habit
                // color, so a highlighted completed habit shows gold rather than green.
                Text(
                    text = "${habit.currentValue} / ${habit.targetNumber} ${habit.unit}",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (isHighlighted) TronGold
                    else if (habit.isCompleted) Color(0xFF10B981)
                    else Color(habit.colorHex)
                )

                // The two buttons share one step value computed just below, so their labels and
                // actions always match.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decrement Button (-1, or -1000 for targets of 1000 and more)
                    val step = if (habit.targetNumber >= 1000) 1000 else 1
                    // The decrement button is disabled at 0 and enabled for any positive value.
                    // With a target of 10000 the step is 1000, and with a target of 999 it is 1.
                    OutlinedButton(
                        onClick = { decrementHabit(onStep, step) },
                        modifier = Modifier.height(48.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                        enabled = habit.currentValue > 0
                    ) {
                        // The label comes from the same step as the action, giving "-1" or
                        // "-1000".
                        Text(
                            text = "-$step",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Increment Button (+1, or +1000 for targets of 1000 and more)
                    Button(
                        onClick = { incrementHabit(onStep, step) },
                        modifier = Modifier.height(48.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isHighlighted) TronGold else Color(habit.colorHex),
                            contentColor = if (isHighlighted) Color(0xFF01030A) else Color.Unspecified
                        )
                    ) {
                        // Mirrors the decrement label, for example "+1000" when the target is
                        // 10000. The increment button is always enabled.
                        Text(
                            text = "+$step",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
