/*
 * Shows a full-screen modal form for adding a new contact or editing an existing one, with name,
 * phone, category tag and notes, and hands the results back through callbacks. The form starts
 * from the given entity or default values, drops placeholder names and tags, and keeps each field
 * in saveable Compose state while the user edits. A row of quick-pick chips and a free-text field
 * both write the same category value. Save trims the input, normalizes the phone number and calls
 * onSave. Delete opens a second confirmation dialog that calls onDelete and then onDismiss. Every
 * surface is drawn either in the Tron console style or in plain Material 3, depending on the
 * current theme.
 */
package com.example.ui.components

import com.example.ui.theme.GreenLight
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.CallerEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.fluid
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import java.util.HashSet
import java.util.Locale

/**
 * Edit mode is chosen only by a non-null entity; defaultPhone and defaultName seed a new contact
 * and are ignored for any field the entity supplies. onSave gets the trimmed name, normalized
 * phone, trimmed category and trimmed notes but does not close the dialog, so the caller must
 * dismiss it. onDelete is optional, and without it no Delete button or confirmation is shown.
 */
@Composable
fun ContactEditorDialog(
    entity: CallerEntity? = null,
    defaultPhone: String = "",
    defaultName: String = "",
    tags: Set<String> = emptySet(),
    onDismiss: () -> Unit,
    onSave: (name: String, phone: String, category: String, notes: String) -> Unit,
    onDelete: ((CallerEntity) -> Unit)? = null
) {
    // Picks the header icon, title, subtitle and save label, and gates the Delete button.
    val isEdit = entity != null
    // Clean up any placeholder values
    val initialName = remember(entity, defaultName) {
        // The entity's name wins over defaultName, even when it is a placeholder that gets cleared
        // below.
        val raw = entity?.name ?: defaultName
        // Any name containing "Unknown" anywhere, in any case, or starting with "Verified User"
        // opens as an empty field. For example, "unknown caller" becomes "", while "Alex" stays as
        // it is.
        if (raw.contains("Unknown", ignoreCase = true) || raw.startsWith("Verified User", ignoreCase = true)) "" else raw
    }
    // The phone is taken as it is, with no placeholder filtering and no normalization until save.
    val initialPhone = remember(entity, defaultPhone) { entity?.phone ?: defaultPhone }
    val initialTag = remember(entity) { 
        // Surrounding whitespace and every leading '#' are stripped, so " ##Work " becomes "Work".
        val raw = entity?.tag?.trim()?.trimStart('#') ?: ""
        // The placeholder tags "Unknown" and "None", in any case, start as no category, so the
        // field opens empty and no chip is selected.
        if (raw.equals("Unknown", ignoreCase = true) || raw.equals("None", ignoreCase = true)) "" else raw
    }
    val initialNotes = remember(entity) { entity?.notes ?: "" }

    // Keying rememberSaveable on the initial value makes the field reset to that value whenever it
    // changes, for example when a different entity is passed in. Otherwise, edits survive
    // configuration changes.
    var nameState by rememberSaveable(initialName) { mutableStateOf(initialName) }
    var phoneState by rememberSaveable(initialPhone) { mutableStateOf(initialPhone) }
    
    // Category tag and notes
    var categoryState by rememberSaveable(initialTag) { mutableStateOf(initialTag) }
    var notesState by rememberSaveable(initialNotes) { mutableStateOf(initialNotes) }
    // This uses plain remember rather than rememberSaveable, so an open delete confirmation closes
    // again if the activity is recreated.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Builds the chip list with the caller's tags first and the fixed presets after them. Only the
    // first spelling of each name, ignoring case, is kept.
    val predefinedTags = remember(tags) {
        val presets = listOf("Personal", "Work", "Family", "Business", "VIP", "Client", "Delivery", "Doctor", "Finance")
        val combined = mutableListOf<String>()
        // The order of caller tags follows the iteration order of the Set that was passed in.
        // Blank entries, and entries that are only '#', are dropped after cleaning.
        tags.forEach { t ->
            val clean = t.trim().trimStart('#')
            if (clean.isNotBlank()) combined.add(clean)
        }
        combined.addAll(presets)
        // Unique, case-insensitive, preserving insertion order
        val seen = HashSet<String>()
        val result = mutableListOf<String>()
        // For example, tags {"#work", "Gym"} give ["work", "Gym", "Personal", "Family", …]. The
        // preset "Work" is skipped because "work" was seen first.
        combined.forEach { v ->
            if (seen.add(v.lowercase(Locale.ROOT))) result.add(v)
        }
        result.toList()
    }

    // This holds the haptic feedback handler, not an Android View, and is used for chip taps,
    // delete and save.
    val view = LocalHapticFeedback.current
    // The theme is read once here and decides every Tron-or-Material branch below. The chip shape
    // reads it again separately.
    val tron = WhoCallerThemeStyle.isTron()
    // Supplies the animated breath and scan values that drive the Tron plate glow and the sweeping
    // band.
    val tronRadiance = rememberTronRadianceState(tron)

    // Turning off the platform default width and decor fitting lets the dialog fill the screen.
    // The inner Box then draws its own dim backdrop and applies system-bar and keyboard insets
    // itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Fixed modal centered
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.65f))
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card is 94% of the width left after the 16 dp outer padding, and only as tall as
            // its content.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .wrapContentHeight()
                    .testTag("contact_editor_dialog")
                    .then(
                        if (tron) {
                            // The Tron plate uses the same 14 dp chamfer as the overlay band drawn
                            // later, so the two outlines line up.
                            Modifier.tronConsoleModalPlate(
                                TronGold,
                                TronGoldBright,
                                TronSurface,
                                chamfer = 14.dp,
                                breath = tronRadiance.breath,
                                scan = tronRadiance.scan
                            )
                        } else {
                            // The non-Tron card is clipped to the hero shape first, so the
                            // scrolling content cannot draw past the rounded corners.
                            Modifier
                                .clip(AppShape.hero)
                                .background(MaterialTheme.colorScheme.surface, AppShape.hero)
                        }
                    )
                ) {
                    // Vertical scrolling keeps every field and the action row reachable when the
                    // keyboard's inset shrinks the space left for the card.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // This is a 38 dp circular badge that shows a pencil in edit mode
                                // and an add-person icon otherwise.
                                Surface(
                                    modifier = Modifier.size(38.dp),
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primaryContainer
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        val icon = if (isEdit) Icons.Default.Edit else Icons.Default.PersonAdd
                                        TronIcon(
                                            imageVector = icon,
                                            contentDescription = null,
                                            modifier = Modifier.size(AppTokens.Icon.sm),
                                            tint = MaterialTheme.colorScheme.onPrimaryContainer
                                        )
                                    }
                                }
                                Column(
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    // The Tron title adds an uppercase kicker line above the same
                                    // title text that the Material branch shows.
                                    if (tron) {
                                        TronConsoleModalTitle(
                                            text = if (isEdit) "Edit Contact" else "Add New Contact",
                                            kicker = if (isEdit) "EDIT CONTACT" else "NEW CONTACT",
                                            kickerColor = TronGoldBright,
                                            titleColor = TronText,
                                            titleSize = fluid(AppTokens.Type.titleMd, 16.sp, 18.sp)
                                        )
                                    } else {
                                        Text(
                                            text = if (isEdit) "Edit Contact" else "Add New Contact",
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontSize = fluid(AppTokens.Type.titleMd, 16.sp, 18.sp),
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                    }
                                    // The subtitle text changes with edit mode but appears the
                                    // same in both themes.
                                    Text(
                                        text = if (isEdit) "Syncs with phone book & cloud" else "Saved locally & to Google Contacts",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = fluid(AppTokens.Type.micro, 10.5.sp, 12.sp)
                                    )
                                }
                            }
                            // Close discards all edits and calls onDismiss directly, just as
                            // Cancel and a backdrop or back dismissal do.
                            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(18.dp))
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        // Name Field
                        OutlinedTextField(
                            value = nameState,
                            onValueChange = { nameState = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Full Name *", fontWeight = FontWeight.SemiBold) },
                            placeholder = { Text("e.g. Alex Rivera") },
                            leadingIcon = {
                                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                            singleLine = true,
                            shape = AppShape.card
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Phone Field
                        OutlinedTextField(
                            value = phoneState,
                            onValueChange = { phoneState = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Phone Number *", fontWeight = FontWeight.SemiBold) },
                            placeholder = { Text("e.g. +15550000000 or 05550000000") },
                            leadingIcon = {
                                Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                            singleLine = true,
                            shape = AppShape.card
                        )

                        Spacer(modifier = Modifier.height(14.dp))

                        // Category Field & Quick Select tags
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Category Label",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = fluid(AppTokens.Type.labelLg, 11.5.sp, 13.sp),
                                fontWeight = FontWeight.Bold
                            )
                            // This line reflects categoryState, whether it came from a chip or
                            // from typed text, and shows it with a '#' prefix.
                            if (categoryState.isNotBlank()) {
                                Text(
                                    text = "Selected: #$categoryState",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = fluid(AppTokens.Type.micro),
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(6.dp))

                        // The chips sit in a horizontally scrolling row, so any number of tags
                        // fits without wrapping.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A chip counts as selected when the category equals its name ignoring
                            // case, so typing "vip" lights up the "VIP" chip.
                            predefinedTags.forEach { tag ->
                                val isSelected = categoryState.equals(tag, ignoreCase = true)
                                // Tapping the selected chip clears the category, and tapping any
                                // other chip replaces the whole category text with that chip's
                                // name. Both the normal and selected colors come from the theme
                                // helpers, so the chip's look follows isSelected.
                                FilterChip(
                                    selected = isSelected,
                                    onClick = {
                                        view.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        categoryState = if (isSelected) "" else tag
                                    },
                                    label = {
                                        Text(
                                            text = tag,
                                            fontSize = fluid(AppTokens.Type.labelSm, 10.5.sp, 12.sp),
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                        )
                                    },
                                    leadingIcon = { TypeDotIcon(GreenLight) },
                                    shape = if (WhoCallerThemeStyle.isTron()) TronCutShape(10.dp) else AppShape.chip,
                                    colors = FilterChipDefaults.filterChipColors(
                                        containerColor = WhoCallerThemeStyle.filterChipContainer(selected = false),
                                        labelColor = WhoCallerThemeStyle.filterChipContent(selected = false),
                                        selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(selected = isSelected),
                                        selectedLabelColor = WhoCallerThemeStyle.filterChipContent(selected = isSelected),
                                    ),
                                    border = WhoCallerThemeStyle.filterChipBorder(selected = isSelected),
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(6.dp))

                        // This field edits the same categoryState as the chips. Leading '#'
                        // characters are stripped on every keystroke, so "##Team" becomes "Team",
                        // while trailing spaces stay until save trims them.
                        OutlinedTextField(
                            value = categoryState,
                            onValueChange = { categoryState = it.trimStart('#') },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Custom Tag Text", fontWeight = FontWeight.SemiBold) },
                            placeholder = { Text("e.g. Team Lead") },
                            singleLine = true,
                            shape = AppShape.card
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // Notes Field
                        OutlinedTextField(
                            value = notesState,
                            onValueChange = { notesState = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Internal Notes", fontWeight = FontWeight.SemiBold) },
                            placeholder = { Text("Write any context...") },
                            leadingIcon = {
                                Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                            maxLines = 3,
                            shape = AppShape.card
                        )

                        Spacer(modifier = Modifier.height(18.dp))

                        // Action buttons
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both branches lay out Delete, Cancel and Save in the same order with
                            // the same save logic; only the controls used to draw them differ.
                            if (tron) {
                                // Delete shows only when editing an existing entity and an
                                // onDelete handler was given. Tapping it only opens the
                                // confirmation; nothing is deleted yet.
                                if (isEdit && onDelete != null && entity != null) {
                                    TronConsoleModalAction(
                                        text = "Delete",
                                        onClick = {
                                            view.performHapticFeedback(HapticFeedbackType.LongPress)
                                            showDeleteConfirm = true
                                        },
                                        icon = Icons.Default.Delete,
                                        fillColor = TronRed,
                                        accentColor = TronRed,
                                        primary = false,
                                    )
                                }
                                // Cancel has weight 1 and Save has weight 1.2, so Save gets
                                // slightly more of the width left after the unweighted Delete
                                // button.
                                TronConsoleModalAction(
                                    text = "Cancel",
                                    onClick = onDismiss,
                                    modifier = Modifier.weight(1f),
                                    primary = false,
                                )
                                // The button is enabled while both raw fields are non-blank. Since
                                // isNotBlank already ignores whitespace, the trimmed check inside
                                // onClick agrees with it.
                                TronConsoleModalAction(
                                    text = if (isEdit) "Save Changes" else "Add Contact",
                                    onClick = {
                                        val nameClean = nameState.trim()
                                        val phoneClean = phoneState.trim()
                                        if (nameClean.isNotBlank() && phoneClean.isNotBlank()) {
                                            view.performHapticFeedback(HapticFeedbackType.LongPress)
                                            // If the normalizer returns a blank string, the
                                            // trimmed input is saved as typed instead of an empty
                                            // phone.
                                            val finalPhone = PhoneNumberNormalizer.normalize(phoneClean).ifBlank { phoneClean }
                                            onSave(nameClean, finalPhone, categoryState.trim(), notesState.trim())
                                        }
                                    },
                                    modifier = Modifier.weight(1.2f),
                                    icon = Icons.Default.Check,
                                    enabled = nameState.isNotBlank() && phoneState.isNotBlank(),
                                )
                            } else {
                                // The Material Delete button has no weight, so it takes its own
                                // width first, and the 48 dp minimum height matches Cancel and
                                // Save.
                                if (isEdit && onDelete != null && entity != null) {
                                    val deleteColors = ButtonDefaults.outlinedButtonColors(
                                        contentColor = MaterialTheme.colorScheme.error
                                    )
                                    OutlinedButton(
                                        onClick = {
                                            view.performHapticFeedback(HapticFeedbackType.LongPress)
                                            showDeleteConfirm = true
                                        },
                                        modifier = Modifier.heightIn(min = 48.dp),
                                        shape = AppShape.pill,
                                        colors = deleteColors,
                                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f)),
                                        contentPadding = PaddingValues(horizontal = 12.dp)
                                    ) {
                                        Icon(Icons.Default.Delete, contentDescription = "Delete", modifier = Modifier.size(AppTokens.Icon.sm))
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text("Delete", maxLines = 1, fontSize = fluid(AppTokens.Type.labelLg, 10.5.sp, 12.sp))
                                    }
                                }

                                // Cancel calls onDismiss without saving anything.
                                OutlinedButton(
                                    onClick = onDismiss,
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp),
                                    shape = AppShape.pill
                                ) {
                                    Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.sm))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Cancel", maxLines = 1, fontSize = fluid(AppTokens.Type.labelLg, 10.5.sp, 12.sp))
                                }

                                // This repeats the Tron save logic: trim, require a name and a
                                // phone, normalize the phone with a fallback to the raw input,
                                // then call onSave.
                                Button(
                                    onClick = {
                                        val nameClean = nameState.trim()
                                        val phoneClean = phoneState.trim()
                                        if (nameClean.isNotBlank() && phoneClean.isNotBlank()) {
                                            view.performHapticFeedback(HapticFeedbackType.LongPress)
                                            val finalPhone = PhoneNumberNormalizer.normalize(phoneClean).ifBlank { phoneClean }
                                            onSave(nameClean, finalPhone, categoryState.trim(), notesState.trim())
                                        }
                                    },
                                    modifier = Modifier
                                        .weight(1.2f)
                                        .heightIn(min = 48.dp),
                                    enabled = nameState.isNotBlank() && phoneState.isNotBlank(),
                                    shape = AppShape.pill,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = MaterialTheme.colorScheme.primary
                                    )
                                ) {
                                    // The label comes from isEdit, so it reads "Save Changes" in
                                    // edit mode and "Add Contact" otherwise.
                                    Text(
                                        text = if (isEdit) "Save Changes" else "Add Contact",
                                        fontWeight = FontWeight.ExtraBold,
                                        fontSize = fluid(AppTokens.Type.labelLg),
                                    )
                                }
                            }
                        }
                    }
                // The band is drawn after the Column inside the same Box, so its sweep appears on
                // top of the form content.
                if (tron) {
                    TronConsoleModalBand(
                        sweep = tronRadiance.scan,
                        color = TronGoldBright,
                        chamfer = 14.dp,
                    )
                }
            }
        }
    }

    // The confirmation dialog is composed alongside the editor, not inside it, and appears only
    // while the flag is set and both entity and onDelete exist.
    if (showDeleteConfirm && entity != null && onDelete != null) {
        // On confirm, the flag is cleared first, then onDelete gets the original entity rather
        // than the edited fields, and finally onDismiss closes the editor too. Dismissing the
        // alert only clears the flag, so the editor stays open with its edits.
        TronConsoleAlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        view.performHapticFeedback(HapticFeedbackType.LongPress)
                        showDeleteConfirm = false
                        onDelete.invoke(entity)
                        onDismiss()
                    },
                    shape = AppShape.pill,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // This label is on the error-colored confirm button, which is the only control
                    // here that calls onDelete.
                    Text("Yes, Forget")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    // Cancel here backs out of the delete and returns to the unchanged editor.
                    Text("Cancel")
                }
            },
            icon = { TronIcon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Forget Contact?", fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    text = "Are you sure you want to remove '${entity.name}' (${entity.phone})? This takes the contact out of WhoCaller and out of the contacts on your phone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.bodyMd,
                    textAlign = TextAlign.Center
                )
            },
            consoleLabel = "DELETE CONTACT",
        )
    }
}

/** The small coloured dot that marks a tag chip's kind; green marks a clean (not spam) tag. */
@Composable
private fun TypeDotIcon(color: Color) {
    // Draws an 8 dp circle filled with the given color; the only call in this file passes
    // GreenLight for every chip.
    Box(Modifier.size(8.dp).background(color, CircleShape))
}
