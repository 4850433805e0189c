/*
 * Builds the parts a daily health habit screen uses to list and edit habits: the edit and delete
 * entries of a habit card's dropdown menu, step helpers that turn a button press into a signed
 * count change, and a dialog that adds or edits a HealthHabit. The dialog copies the given habit,
 * or defaults when it is null, into local Compose state. The form rewrites that state, and on save
 * one HealthHabit is built from it and handed to onSave. Every colour choice branches on
 * WhoCallerThemeStyle.isTron(), choosing between fixed black and white tones and the MaterialTheme
 * colour scheme.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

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
                    accentColor = color
                ) ?: HealthHabit(
                    title = title,
                    subtitle = subtitle,
                    iconEmoji = iconEmoji,
                    category = category,
                    isCounter = isCounter,
                    targetNumber = target,
                    unit = unit,
                    accentColor = color,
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
