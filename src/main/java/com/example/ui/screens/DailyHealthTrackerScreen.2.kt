/*
 * Renders a daily checklist of health habits: a header, an add-habit action, a compliance progress
 * card, and one card per habit. The main composable reads the habit list from a caller-owned
 * MutableState. Every toggle or counter change builds a new list, writes it back to that state and
 * passes it to HealthDataManager.saveHabits, so the screen and the saved copy change together.
 * Edit, delete and add actions do nothing but set caller-owned state holders (habitToEdit,
 * habitToDelete, showAddHabit). The progress bar follows the caller's progress fraction, while the
 * border colour uses a percentage recomputed from completed and total.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.components.keepClearOfSystemBars
import com.example.ui.components.tronRadiantPlate
import com.example.ui.components.TronMotion
import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.fluid

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * Stateless apart from the MutableState holders it receives. The counts, progress and subtitle
 * come from the caller, but habit changes are written straight into habitsState and preferences.
 */
@Composable
internal fun DailyHealthTrackerContent(isTron: Boolean, total: Int, completed: Int, progress: Float, onBack: () -> Unit, subtitle: String, showAddHabit: androidx.compose.runtime.MutableState<Boolean>, expandedIndex: androidx.compose.runtime.MutableIntState, showChecklistInfo: androidx.compose.runtime.MutableState<Boolean>, habitsState: androidx.compose.runtime.MutableState<List<HealthHabit>>, preferences: SharedPreferences, habitToEdit: androidx.compose.runtime.MutableState<HealthHabit?>, habitToDelete: androidx.compose.runtime.MutableState<HealthHabit?>) {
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
                            tronGold,
                            tronGoldBright,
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
                    tronGold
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
                ComplianceCardContent(animatedProgress, isTron, percentage, completed, total, expandedIndex, showChecklistInfo)
            }

            // Checklist Title
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                if (isTron) {
                    // The count shown comes from the completed and total parameters, not from
                    // counting habitsState.
                    TronNeonText(
                        "Today's Checklist ($completed/$total)",
                        Modifier,
                        tronGold,
                        tronGoldBright,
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
private fun ColumnScope.ComplianceCardContent(animatedProgress: State<Float>, isTron: Boolean, complianceScore: Int, complianceCompletedCount: Int, complianceTotalCount: Int, expandedDayIndex: androidx.compose.runtime.MutableIntState, showChecklistInfo: androidx.compose.runtime.MutableState<Boolean>) {
    // Passing a lambda lets the indicator read the animated value itself each frame. The Tron
    // style uses full primary and the plain style uses primary at 60% alpha.
    LinearProgressIndicator(
        progress = { animatedProgress.value },
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(CircleShape),
        color = if (isTron) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
        trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
    )
}

/**
 * Wrapper used by both add-habit buttons, which only ever pass true.
 */
private fun setAddHabitVisible(showAddHabit: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showAddHabit.value = value
}

/**
 * Sets the state first, so the UI shows the new list even if the save call afterwards fails; the
 * list is then handed to HealthDataManager.saveHabits with the given preferences.
 */
private fun saveHabitsToDisk(preferences: SharedPreferences, habitsState: androidx.compose.runtime.MutableState<List<HealthHabit>>, habits: List<HealthHabit>) {
    habitsState.value = habits
    HealthDataManager.saveHabits(preferences, habits)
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

/**
 * A stateless row that draws one habit from its fields and reports taps through the four
 * callbacks.
 */
@Composable
private fun HabitCardItem(
    habit: HealthHabit,
    onToggle: () -> Unit,
    onIncrement: (Int) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Completed habits get a primary-tinted border and fill; others get a fixed grey-blue border
    // and a dark fill.
    val borderC = if (habit.isCompleted) MaterialTheme.colorScheme.primary.copy(alpha = 0.85f) else Color(0xFF8B9DB1).copy(alpha = 0.7f)
    val panelBgColor = if (habit.isCompleted) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color(0xFF2D2B32)

    // The whole row is a checkbox-role click target that toggles. The edit, delete and counter
    // buttons inside handle their own clicks instead of toggling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(panelBgColor, AppShape)
            .border(1.2.dp, borderC, AppShape)
            .clickable(role = Role.Checkbox) { onToggle() }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon
        val iconColor = if (habit.isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        // The icon is chosen from habitType and is decorative, so it has no content description.
        Icon(
            imageVector = com.example.ui.screens.habitTypeIcon(habit.habitType),
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(12.dp))

        Column(Modifier.weight(1f)) {
            // Title
            Text(
                text = habit.title,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            // Subtitle
            if (habit.completedAtTime.isNotEmpty()) {
                // Shown whenever completedAtTime is non-empty, whether or not the habit is
                // currently completed.
                Text(
                    text = "Completed ${habit.completedAtTime}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
                    )
                )
            }

            // Counter controls
            if (habit.isCounter) {
                // Counter controls appear only for counter habits; plain habits change only
                // through the row toggle.
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Steps down by one; onIncrement clamps the result at zero.
                    CounterActionButton(icon = Icons.Filled.Remove, onClick = { onIncrement(-1) })
                    Spacer(Modifier.width(4.dp))
                    // Shows the raw count against the target, which can read above the target
                    // after extra increments.
                    Text(
                        text = "${habit.currentValue} / ${habit.targetNumber}",
                        fontSize = AppTokens.Type.labelSm.fluid(),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(4.dp))
                    // Steps up by one; reaching the target marks the habit completed.
                    CounterActionButton(icon = Icons.Filled.Add, onClick = { onIncrement(1) })
                }
            }
        }

        // Edit Button
        IconButton(onClick = onEdit, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "Edit habit",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(16.dp)
            )
        }

        // Delete Button
        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Delete habit",
                tint = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                modifier = Modifier.size(16.dp)
            )
        }

        Spacer(Modifier.width(8.dp))

        // Checkbox
        val infiniteCheckTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "CheckPulse")
        // Every card runs its own endless pulse, even when the glow is not shown. Alpha swings
        // from 0.6 to 1 and back over TronMotion.healthCheckEmphasis per leg.
        val checkGlow by infiniteCheckTransition.animateFloat(
            initialValue = 0.6f,
            targetValue = 1f,
            animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                animation = androidx.compose.animation.core.tween(TronMotion.healthCheckEmphasis),
                repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
            ),
            label = "checkGlow"
        )
        // Only a completed habit uses the pulsing alpha; an open one shows a flat surfaceVariant
        // circle.
        val checkedBgColor = if (habit.isCompleted) {
            MaterialTheme.colorScheme.primary.copy(alpha = checkGlow)
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
        // A 24dp circle drawn as a checkbox, with a primary border when done and outlineVariant
        // otherwise.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(checkedBgColor)
                .border(
                    1.5.dp,
                    if (habit.isCompleted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The white check mark appears only for completed habits.
            if (habit.isCompleted) {
                Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size(14.dp))
            }
        }
    }
}
