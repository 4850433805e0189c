/*
 * Renders the body of a habit editor card in one of two looks, a Tron neon style or a plain
 * Material style, chosen by isTron. Every input lives in a MutableState supplied by the caller.
 * The form reads each value through a habitEditor getter and passes each edit to a matching setter
 * or select function, so the caller owns the data and the form redraws from it on recomposition.
 * isEditing only switches the title and button wording between creating and updating. onSave and
 * onCancel are called with no arguments, so the caller must read the current states itself when
 * saving. Because the function extends ColumnScope, it can only be called inside a Column.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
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

// Content of the habit editor card: name, description, emoji, category, numeric target
// fields and the save and cancel actions.
@Composable
private fun ColumnScope.HabitEditorCardContent(
    isTron: Boolean,
    isEditing: Boolean,
    categories: List<String>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    emojiState: MutableState<String>,
    emojis: List<String>,
    categoryState: MutableState<String>,
    trackNumericState: MutableState<Boolean>,
    targetState: MutableState<String>,
    unitState: MutableState<String>,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    // Makes the whole form scroll when it is taller than the space the card allows. The 14dp
    // spacedBy gap is added between every direct child, including the Spacers below, so their
    // heights stack on top of it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the header and the action buttons differ between the two styles; the fields in
        // between are shared and take their styling from fieldColors.
        if (isTron) {
            // Draws a short red dash before the caption, like a HUD label.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.width(18.dp).height(2.dp).background(TronRed))
                Spacer(modifier = Modifier.width(8.dp))
                // The caption names the mode in capitals: HABIT EDIT when updating, NEW HABIT when
                // creating.
                Text(
                    text = if (isEditing) "HABIT EDIT" else "NEW HABIT",
                    color = TronAmberBright,
                    style = TronType.hudCaption,
                )
            }
            // Adds to the column gap, so the caption row and the title sit 14 + 8 + 14 = 36dp
            // apart.
            Spacer(modifier = Modifier.height(8.dp))
            // Shows the same title text as the plain branch, drawn with a gold glow of radius
            // 11dp.
            TronNeonText(
                text = if (isEditing) "Edit Habit" else "Add New Habit",
                color = TronGold,
                brightColor = TronGoldBright,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                glowRadius = 11.dp,
            )
        } else {
            // In the plain style the title uses the theme's onSurface color and has no glow.
            Text(
                text = if (isEditing) "Edit Habit" else "Add New Habit",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
        }

        // Built once per composition and passed to every text field, so focused and unfocused
        // border, label, text and cursor colors always match across the form.
        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = if (isTron) TronGold else MaterialTheme.colorScheme.primary,
            focusedTextColor = if (isTron) TronText else MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = if (isTron) TronTextBody else MaterialTheme.colorScheme.onSurface,
            unfocusedBorderColor = if (isTron) TronSurfaceVariant else MaterialTheme.colorScheme.outline,
            focusedLabelColor = if (isTron) TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
            unfocusedLabelColor = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
            cursorColor = if (isTron) TronGold else MaterialTheme.colorScheme.primary,
        )

        // Name Field
        OutlinedTextField(
            value = habitEditorName(nameState),
            onValueChange = { setHabitEditorName(nameState, it) },
            label = { Text("Habit Name") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )

        // Description Field
        OutlinedTextField(
            value = habitEditorDescription(descriptionState),
            onValueChange = { setHabitEditorDescription(descriptionState, it) },
            label = { Text("Goal Description") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(),
        )

        // Emoji Picker
        Text(
            text = "Select Icon Emoji: ${habitEditorEmoji(emojiState)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // The first row holds up to the first eight emojis. Whatever is left goes to the second
        // row, so a list of 12 splits into 8 and 4.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // An emoji counts as selected when the stored emoji equals it as a string. The
            // selected one gets a 25%-alpha gold tint in Tron style or a green tint otherwise; all
            // others stay transparent.
            emojis.take(8).forEach { em ->
                val isSelectedEm = habitEditorEmoji(emojiState) == em
                // Clipping to CircleShape before the background keeps the selection tint round.
                // The click target is the whole 34dp circle.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(
                            if (isSelectedEm) {
                                (if (isTron) TronGold else Color(0xFF10B981)).copy(alpha = 0.25f)
                            } else Color.Transparent
                        )
                        .clickable { selectEmoji(em, emojiState) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = em, fontSize = 18.sp)
                }
            }
        }
        // This row is empty when the list has eight or fewer emojis, and it holds every remaining
        // emoji however many there are.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The selection and click logic repeats the first row's exactly, so both rows write
            // the same emojiState.
            emojis.drop(8).forEach { em ->
                val isSelectedEm = habitEditorEmoji(emojiState) == em
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(
                            if (isSelectedEm) (if (isTron) TronGold else Color(0xFF10B981)).copy(alpha = 0.25f)
                            else Color.Transparent
                        )
                        .clickable { selectEmoji(em, emojiState) },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = em, fontSize = 18.sp)
                }
            }
        }

        // Category Picker
        Text(
            text = "Category",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelSm.fluid(),
            fontWeight = FontWeight.Bold,
        )
        // Lays the categories out two per row. For example, five categories become rows of 2, 2
        // and 1.
        categories.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip takes weight 1f of its row, so a pair splits the width in half and a
                // lone last chip fills the whole row.
                rowItems.forEach { cat ->
                    val isSelected = habitEditorCategory(categoryState) == cat
                    // Both the unselected and selected container and label colors come from the
                    // same isSelected value, so the chip's look depends only on whether the stored
                    // category equals this one. The label stays on one line and ends in an
                    // ellipsis when it is too long for half a row; Tron style also uppercases it.
                    FilterChip(
                        selected = isSelected,
                        onClick = { selectCategory(cat, categoryState) },
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(
                                text = if (isTron) cat.uppercase() else cat,
                                fontWeight = FontWeight.SemiBold,
                                softWrap = false,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = if (isTron) TronType.hudLabel.copy(fontSize = AppTokens.Type.labelSm.fluid()) else LocalTextStyle.current.copy(fontSize = AppTokens.Type.labelSm.fluid()),
                            )
                        },
                        shape = if (isTron) TronCutShape(cornerSize = 8.dp) else AppShape.chip,
                        border = WhoCallerThemeStyle.filterChipBorder(isSelected),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = WhoCallerThemeStyle.filterChipContainer(isSelected),
                            labelColor = WhoCallerThemeStyle.filterChipContent(isSelected),
                            selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(isSelected),
                            selectedLabelColor = WhoCallerThemeStyle.filterChipContent(isSelected),
                        ),
                    )
                }
            }
        }

        // Numeric trackers switch
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows a heading and an example hint on the left, with the switch pushed to the far
            // right by SpaceBetween.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = "Track with Numeric Target?",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "e.g. 5000 steps, 30 mins, 4 glasses",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The switch shows the value returned by habitEditorTrackNumeric and hands every
            // toggle to setHabitEditorTrackNumeric. The target and unit fields below appear only
            // while that value is true.
            Switch(
                checked = habitEditorTrackNumeric(trackNumericState),
                onCheckedChange = { setHabitEditorTrackNumeric(trackNumericState, it) }
            )
        }

        // Extra details if numeric tracker enabled
        if (habitEditorTrackNumeric(trackNumericState)) {
            // The target and unit fields share the row equally through weight 1f, with a 10dp gap
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Drops every character that is not a digit before storing the text. Typing 5,000
                // stores 5000, and a minus sign or decimal point never reaches targetState. The
                // stored value is still text and can be empty.
                OutlinedTextField(
                    value = habitEditorTarget(targetState),
                    onValueChange = { setHabitEditorTarget(targetState, it.filter { c -> c.isDigit() }) },
                    label = { Text("Numeric target") },
                    colors = fieldColors,
                    modifier = Modifier.weight(1f)
                )
                // The unit is free text and is stored as typed, with no filtering.
                OutlinedTextField(
                    value = habitEditorUnit(unitState),
                    onValueChange = { setHabitEditorUnit(unitState, it) },
                    label = { Text("Unit (e.g. steps, glasses)") },
                    colors = fieldColors,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // Adds to the column gap, so the last field and the buttons sit 14 + 10 + 14 = 38dp apart.
        Spacer(modifier = Modifier.height(10.dp))

        // Tron style stacks full-width Save and Cancel buttons; the plain style puts them
        // right-aligned in a row.
        if (isTron) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label reads Update when editing and Add Habit otherwise, matching the
                // plain-style button.
                TronNeonButton(
                    onClick = onSave,
                    text = if (isEditing) "Update" else "Add Habit",
                    accentColor = TronGold,
                    modifier = Modifier.fillMaxWidth()
                )
                // Fixed at 48dp high so it lines up with the neon button above it.
                OutlinedButton(
                    onClick = onCancel,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    Text(text = "Cancel", color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurface)
                }
            }
        } else {
            // Arrangement.End pushes Cancel and Save to the right edge, with Save last.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel only calls onCancel; nothing in this function resets the field states.
                TextButton(onClick = onCancel) {
                    Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Stays disabled while the name is empty or only whitespace, so in this style
                // onSave can only run once a name has been entered.
                Button(
                    onClick = onSave,
                    enabled = habitEditorName(nameState).isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                ) {
                    // The bold label uses the same Update or Add Habit wording as the Tron button.
                    Text(if (isEditing) "Update" else "Add Habit", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
