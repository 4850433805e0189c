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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.example.ui.components.TronConsoleAlertDialog
import com.example.util.FeatureUsageTracker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    // Falls back to 3 when no streak is stored. The state object itself is kept so screenContent
    // can change the streak.
    val streakDaysState = remember { mutableIntStateOf(preferences.getInt("health_streak_days", 3)) }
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

            // With 10 habits, 7 or more completed (7 >= 7.0) raises the streak, fewer than 3 (2 <
            // 3.0) sets it back to 1, and 3 to 6 leaves it unchanged. With an empty list, 0 >= 0
            // holds, so the streak still goes up.
            if (completedCount >= totalCount * 0.7) {
                // Maintained! Increment streak
                streakDays++
            } else if (completedCount < totalCount * 0.3) {
                // Reset streak completely
                streakDays = 1
            }

            // Clear daily completion states
            val clearedHabits = habits.map { it.copy(currentCount = 0, isCompleted = false, completedTime = "") }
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
        screenContent(
            isTron = isTron,
            totalHabitsCount = totalHabitsCount,
            completedHabitsCount = completedHabitsCount,
            progressFraction = progressFraction,
            onBack = onBack,
            todayLabel = todayLabel,
            showEditorDialog = showEditorDialogState,
            streakDays = streakDaysState,
            showResetDialog = showResetDialogState,
            habits = habitsState,
            preferences = preferences,
            editingHabit = editingHabitState,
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
        // This reset clears isCompleted alone, unlike the new-day rollover, which also zeroes
        // currentCount and completedTime.
        TronConsoleAlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                Button(onClick = {
                    val resetHabits = habits.map { it.copy(isCompleted = false) }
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
