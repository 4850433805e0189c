/*
 * Draws the body of one habit card from a HealthHabit and sends every user action back out through
 * the onToggle, onEdit, onDelete and onStep callbacks, so the card never changes the habit itself.
 * isHighlighted switches the icon circle, title, menu glyph, checkbox, counter text and increment
 * button from the habit's own colorHex to the tronGold palette. The only state the card owns is
 * whether its overflow menu is open. The counter controls appear only for counter habits, and
 * their step size is derived from the habit's target.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronConsoleMenuContent
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright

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
                        if (isHighlighted) tronGold.copy(alpha = 0.18f)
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
                        accentColor = tronGold,
                        coreColor = tronGoldBright,
                        baseStyle = MaterialTheme.typography.titleSmall.copy(
                            fontSize = fluid(AppTokens.Health.titleSize),
                            fontWeight = FontWeight.Bold
                        ),
                        9.dp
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
                        tint = if (isHighlighted) tronGold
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
                        HabitCardMenuContent(onEdit, onDelete, menuOpenState)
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
                    checkedColor = if (isHighlighted) tronGold else Color(0xFF10B981),
                    uncheckedColor = if (isHighlighted) tronGold.copy(alpha = 0.55f)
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
                    color = if (isHighlighted) tronGold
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
                        onClick = { DecrementHabit(onStep, step) },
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
                        onClick = { IncrementHabit(onStep, step) },
                        modifier = Modifier.height(48.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isHighlighted) tronGold else Color(habit.colorHex),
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
