/*
 * Shows the daily health-habit checklist and keeps it in Compose state. HabitCardItem draws one
 * habit and sends card taps, checkbox changes, increments, edits and deletes up through callbacks.
 * The private on* handlers handle those events. Each one reads the current list from stateHabits,
 * builds a new list and passes it with the SharedPreferences to saveHabitsToDisk, then closes the
 * matching dialog state and posts a message through TronConsoleNotifier. Edit and delete happen in
 * two steps: onEdit and onDelete only record the habit, and onUpdateHabit and onDeleteConfirm
 * apply the change.
 */
package com.example.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

// Category icon mapping
fun getHabitIcon(category: HabitCategory): ImageVector {
    // The when covers every HabitCategory value and has no else, so adding a category will not
    // compile until it gets an icon here and a colour in getIconColor.
    return when (category) {
        HabitCategory.HYDRATION -> Icons.Filled.WaterDrop
        HabitCategory.EXERCISE -> Icons.Filled.FitnessCenter
        HabitCategory.MEDITATION -> Icons.Filled.SelfImprovement
        HabitCategory.MEDICATION -> Icons.Filled.MedicalServices
        HabitCategory.SLEEP -> Icons.Filled.Bedtime
        HabitCategory.NUTRITION -> Icons.Filled.Restaurant
        HabitCategory.STRETCHING -> Icons.Filled.Accessibility
        HabitCategory.OTHER -> Icons.Filled.Spa
    }
}

fun getIconColor(category: HabitCategory): Color {
    return when (category) {
        HabitCategory.HYDRATION -> Color(0xFF00E5FF)
        HabitCategory.EXERCISE -> Color(0xFFFF6B35)
        HabitCategory.MEDITATION -> Color(0xFFB1E5FF)
        HabitCategory.MEDICATION -> Color(0xFFFF4D4D)
        HabitCategory.SLEEP -> Color(0xFF9D4EDD)
        HabitCategory.NUTRITION -> Color(0xFF34D399)
        HabitCategory.STRETCHING -> Color(0xFFFFD60A)
        HabitCategory.OTHER -> Color(0xFFA855F7)
    }
}

/**
 * These setters only write the value of the state object they are given; recomposition then shows
 * or hides the dialog that reads it.
 */
private fun setAddDialogVisible(st: MutableState<Boolean>, v: Boolean) { st.value = v }

private fun setEditingHabit(st: MutableState<HealthHabit?>, v: HealthHabit?) { st.value = v }

private fun setDeletingHabit(st: MutableState<HealthHabit?>, v: HealthHabit?) { st.value = v }

private fun setResetDialogVisible(st: MutableState<Boolean>, v: Boolean) { st.value = v }

private fun getHabits(stateHabits: MutableState<List<HealthHabit>>) = stateHabits.value

/**
 * The new total comes from the passed habit's achievedValue, not from the list entry. For example,
 * achieved 2, target 3 and amount 1 give 3, which is at least 3, so the habit is marked completed.
 * Every list entry with the same id gets the same copy, and the list is saved even if no entry
 * matched.
 */
private fun onIncrementCounter(habit: HealthHabit, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, context: Context, amount: Int) {
    val currentHabits = getHabits(stateHabits)
    val nextAchieves = habit.achievedValue + amount
    val willComplete = nextAchieves >= habit.targetValue
    val updatedHabits = currentHabits.map {
        if (it.id == habit.id) {
            it.copy(achievedValue = nextAchieves, isCompleted = willComplete)
        } else {
            it
        }
    }
    saveHabitsToDisk(preferences, stateHabits, updatedHabits)

    // The notice appears only when this step completes the habit, so increments on a habit that
    // was already completed stay quiet.
    if (willComplete && !habit.isCompleted) {
        TronConsoleNotifier.notify(context, "MISSION COMPLETE: ${habit.title}")
    }
}

/**
 * Toggling is all-or-nothing. Checking sets achievedValue to the full target (for example 8 of 8),
 * and unchecking sets it back to 0 rather than to its earlier partial count.
 */
private fun onToggleComplete(habit: HealthHabit, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, context: Context) {
    val currentHabits = getHabits(stateHabits)
    val newCompletedState = !habit.isCompleted
    val newAchieved = if (newCompletedState) habit.targetValue else 0
    val updatedHabits = currentHabits.map {
        if (it.id == habit.id) {
            it.copy(achievedValue = newAchieved, isCompleted = newCompletedState)
        } else {
            it
        }
    }
    saveHabitsToDisk(preferences, stateHabits, updatedHabits)

    // The message depends on the new state, so unchecking a completed habit tells the user it is
    // active again.
    if (newCompletedState) {
        TronConsoleNotifier.notify(context, "HABIT MISSION COMPLETE: ${habit.title}")
    } else {
        TronConsoleNotifier.notify(context, "Restored: ${habit.title} is reset to active status.")
    }
}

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
private fun ResetDialog(isVisible: Boolean, stateResetDialogVisible: MutableState<Boolean>, preferences: android.content.SharedPreferences, stateHabits: MutableState<List<HealthHabit>>, context: Context) {
    // Visibility comes in as a separate Boolean, while the state object is what the buttons
    // change. Dismissing, Cancel and a finished reset all set that state to false.
    if (isVisible) {
        AlertDialog(
            onDismissRequest = { setResetDialogVisible(stateResetDialogVisible, false) },
            title = {
                Text(
                    text = "Reset Daily Progress?",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.error
                )
            },
            text = {
                Text("This will reset all habits back to 0 or unchecked state for fresh progress tracking today.")
            },
            confirmButton = {
                Button(
                    onClick = { resetAllHabits(context, stateHabits, preferences, stateResetDialogVisible) },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("Reset")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { setResetDialogVisible(stateResetDialogVisible, false) }) {
                    Text("Cancel")
                }
            }
        )
    }
}

/**
 * Every habit goes back to zero progress, not completed, with lastCompletedDate set to "", in one
 * new list that is saved in a single call before the dialog closes.
 */
private fun resetAllHabits(context: Context, stateHabits: MutableState<List<HealthHabit>>, preferences: android.content.SharedPreferences, stateResetDialogVisible: MutableState<Boolean>) {
    val currentHabits = getHabits(stateHabits)
    val updatedHabits = currentHabits.map { it.copy(achievedValue = 0, isCompleted = false, lastCompletedDate = "") }
    saveHabitsToDisk(preferences, stateHabits, updatedHabits)
    setResetDialogVisible(stateResetDialogVisible, false)
    TronConsoleNotifier.notify(context, "Checklist reset for today")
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
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = getHabitIcon(habit.category),
                contentDescription = null,
                tint = getIconColor(habit.category)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The weight makes the title column fill the spare width, which pushes the buttons to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = habit.title, fontWeight = FontWeight.Bold)
                Text(text = "${habit.achievedValue} / ${habit.targetValue}")
            }
            // The plus button appears only for counted habits that are still open. A habit with
            // target 1 shows only the checkbox, and a finished habit of any target hides the
            // button.
            if (habit.targetValue > 1 && !habit.isCompleted) {
                IconButton(onClick = { onIncrementCounter(1) }) {
                    Icon(imageVector = Icons.Filled.Add, contentDescription = "Increment")
                }
            }
            // The checkbox ignores the value it is given and calls the shared toggle, so its state
            // always comes from habit.isCompleted.
            Checkbox(checked = habit.isCompleted, onCheckedChange = { onToggleComplete() })
            IconButton(onClick = onEdit) {
                Icon(imageVector = Icons.Filled.Edit, contentDescription = "Edit")
            }
            IconButton(onClick = onDelete) {
                Icon(imageVector = Icons.Filled.Delete, contentDescription = "Delete")
            }
        }
    }
}
