/*
 * Shows a form for creating a contact with a name, phone number, tag and notes. The form can
 * appear inside a platform dialog or as a full-screen overlay with a dimmed scrim, and both
 * wrappers hand their defaults and callbacks to the private AddContactForm. AddContactForm keeps
 * the four field values as saveable state and builds the list of tag chips from the caller's tags
 * plus a fixed set. When Save is pressed with a non-blank name and phone, it trims the values,
 * normalizes the phone and calls onSave with (name, phone, tag, notes). Every visual piece has two
 * variants, a Tron console style and a Material style, chosen by WhoCallerThemeStyle.isTron().
 */
package com.example.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer
import com.example.util.TextBoxCharacterCountPill
import com.example.util.TextBoxGuardrails
import java.util.Locale

/**
 * Scrim alpha for the add-contact overlay.
 */
const val ADD_CONTACT_OVERLAY_SCRIM_ALPHA = 0.40f

/**
 * Dialog-based entry point. The parameters are passed to the form by name, so the order here
 * (phone before name) does not matter. onSave receives the values in the order name, phone, tag,
 * notes.
 */
@Composable
fun AddContactDialog(
    defaultPhone: String = "",
    defaultName: String = "",
    availableTags: Set<String> = emptySet(),
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit
) {
    // The Compose Dialog calls onDismissRequest when the user presses back or taps outside the
    // card. Both routes end in the caller's onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        AddContactForm(
            defaultName = defaultName,
            defaultPhone = defaultPhone,
            availableTags = availableTags,
            onDismiss = onDismiss,
            onSave = onSave,
        )
    }
}

/**
 * Overlay for adding a contact: faded scrim that dismisses on tap,
 * card floats above the system bars and the keyboard.
 */
@Composable
fun AddContactOverlay(
    defaultPhone: String = "",
    defaultName: String = "",
    availableTags: Set<String> = emptySet(),
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Catches system back for as long as the overlay is in composition. Without it, back would go
    // to the screen behind the overlay instead of closing it.
    BackHandler(enabled = true) { onDismiss() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag("add_contact_overlay"),
    ) {
        // The scrim is declared first so it draws underneath the card. Tapping any part of it not
        // covered by the card calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = ADD_CONTACT_OVERLAY_SCRIM_ALPHA))
                .clickable(onClick = onDismiss),
        )
        // Measures the space left after the system bar and keyboard insets are removed. maxHeight
        // therefore shrinks while the keyboard is open.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding(),
        ) {
            // Leaves a 24dp gap around the card but never drops below 160dp. For example, 600dp
            // available gives 576dp. If the keyboard leaves only 150dp, 126dp is raised to 160dp,
            // so the card can run past the visible area.
            val cardMaxHeight = (maxHeight - 24.dp).coerceAtLeast(160.dp)
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Swallows taps on the card so they don't reach the scrim
                val cardInputInteraction = remember { MutableInteractionSource() }
                // The height cap works together with the form's vertical scroll: content taller
                // than cardMaxHeight scrolls inside the card instead of being cut off.
                AddContactForm(
                    defaultName = defaultName,
                    defaultPhone = defaultPhone,
                    availableTags = availableTags,
                    onDismiss = onDismiss,
                    onSave = onSave,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = cardMaxHeight)
                        .clickable(
                            interactionSource = cardInputInteraction,
                            indication = null,
                            onClick = {},
                        ),
                )
            }
        }
    }
}

/**
 * Owns all editable state for both wrappers. Saving does not clear the fields and does not
 * dismiss. Closing after onSave is left to the caller.
 */
@Composable
private fun AddContactForm(
    defaultPhone: String,
    defaultName: String,
    availableTags: Set<String>,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on defaultName, so a new default resets the field, while rotation or process
    // recreation keeps the user's edits. A default containing "Unknown" in any case, such as
    // "unknown caller", starts the field empty.
    var name by rememberSaveable(defaultName) {
        mutableStateOf(if (defaultName.contains("Unknown", true)) "" else defaultName)
    }
    // Keyed the same way, so a new defaultPhone replaces whatever the user typed.
    var phone by rememberSaveable(defaultPhone) { mutableStateOf(defaultPhone) }
    // Tag and notes have no key, so they survive changes to the defaults for as long as the form
    // stays in composition.
    var tag by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }

    // Rebuilt only when availableTags changes. Caller tags are trimmed, leading '#' characters are
    // removed and blank results are dropped; they then come before the built-in list. distinctBy
    // on the lowercase form keeps the first spelling. For example, " #work" becomes "work", and
    // the built-in "Work" is dropped as a duplicate.
    val dynamicTags = remember(availableTags) {
        val defaults = listOf("Personal","Work","Family","Business","VIP","Delivery","Doctor","Finance","Spam")
        (availableTags.map { it.trim().trimStart('#') }.filter { it.isNotBlank() } + defaults).distinctBy { it.lowercase(Locale.ROOT) }
    }

    // Both the enabled state of the Save button and its click handler check this value.
    // Whitespace-only input counts as empty.
    val valid = name.trim().isNotBlank() && phone.trim().isNotBlank()

    // radiance supplies the breath and scan animation values used by the Tron plate and the band
    // drawn over the form.
    val tron = WhoCallerThemeStyle.isTron()
    val radiance = rememberTronRadianceState(tron)

    Box(modifier = modifier) {
        // The 12dp vertical padding sits outside the plate or card background, so it shows as
        // transparent space above and below the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp)
                .testTag("add_contact_dialog")
                .then(
                    if (tron) {
                        // Tron variant: a cut-corner console plate animated by the radiance
                        // values.
                        Modifier.tronConsoleModalPlate(
                            TronGold,
                            TronGoldBright,
                            TronSurface,
                            chamfer = 14.dp,
                            breath = radiance.breath,
                            scan = radiance.scan,
                        )
                    } else {
                        // Material variant: clipping to the card shape keeps the content and the
                        // background inside the rounded corners.
                        Modifier
                            .clip(AppShape.card)
                            .background(MaterialTheme.colorScheme.surface, AppShape.card)
                    }
                ),
        ) {
            // Vertical scroll lets the whole form scroll whenever its parent caps the height.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Header
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 40dp rounded tile behind the header icon, filled with the theme's
                    // primaryContainer colour.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            icon = Icons.Default.PersonAdd,
                            contentDescription = "Add Contact",
                            modifier = Modifier.size(AppTokens.Icon.sm),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    Column {
                        // Only the title changes with the theme. The subtitle Text below is shared
                        // by both variants.
                        if (tron) {
                            TronConsoleModalTitle(
                                text = "Save Contact",
                                kicker = "NEW CONTACT",
                                kickerColor = TronGoldBright,
                                titleColor = TronText,
                                titleSize = 18.sp.fluid(),
                            )
                        } else {
                            Text(
                                text = "Save Contact",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp.fluid(),
                                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        Text(
                            text = "Add to your phonebook & sync verified details",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.5.sp.fluid(),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // Each edit to the name field below passes through TextBoxGuardrails.clampName
                // before it is stored. Its pill compares the current length with 50.
                Spacer(Modifier.height(18.dp))

                // Custom Input Field: Contact Name
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = TextBoxGuardrails.clampName(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    trailingIcon = {
                        TextBoxCharacterCountPill(
                            count = name.length,
                            max = 50,
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    },
                    singleLine = true,
                    shape = AppShape.thumbnail,
                )

                // Each edit to the phone field passes through TextBoxGuardrails.clampPhone. Its
                // pill compares the raw length with 16 before any normalization.
                Spacer(Modifier.height(12.dp))

                // Custom Input Field: Phone Number
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = TextBoxGuardrails.clampPhone(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone Number") },
                    leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                    trailingIcon = {
                        TextBoxCharacterCountPill(
                            count = phone.length,
                            max = 16,
                            modifier = Modifier.padding(end = 6.dp),
                        )
                    },
                    singleLine = true,
                    shape = AppShape.thumbnail,
                )

                Spacer(Modifier.height(14.dp))

                // The chips and the custom tag field below both read and write the same tag state.
                Text(
                    text = "Select Contact Category / Tag:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(6.dp))

                // Horizontal scrolling keeps a long tag list on one row instead of wrapping it.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selection is compared without case, so typing "vip" in the custom field
                    // highlights the "VIP" chip.
                    dynamicTags.forEach { tagItem ->
                        val isSelected = tag.equals(tagItem, ignoreCase = true)
                        // The selected slots are filled from isSelected as well, so a chip's
                        // colours always follow its own current selection.
                        val defaultChipColors = FilterChipDefaults.filterChipColors(
                            containerColor = WhoCallerThemeStyle.filterChipContainer(false),
                            labelColor = WhoCallerThemeStyle.filterChipContent(false),
                            selectedContainerColor = WhoCallerThemeStyle.filterChipContainer(isSelected),
                            selectedLabelColor = WhoCallerThemeStyle.filterChipContent(isSelected),
                        )
                        // Tapping the selected chip clears the tag. Tapping any other chip
                        // replaces the tag, including any custom text already typed, with that
                        // chip's label.
                        FilterChip(
                            selected = isSelected,
                            onClick = {
                                tag = if (isSelected) "" else tagItem
                            },
                            label = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    TronIcon(
                                        icon = Icons.Default.Label,
                                        contentDescription = "Tag",
                                        modifier = Modifier.size(AppTokens.Icon.xs),
                                    )
                                    Text(
                                        text = tagItem,
                                        fontSize = 11.5.sp.fluid(),
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                    )
                                }
                            },
                            shape = if (WhoCallerThemeStyle.isTron()) TronCutShape(10.dp) else AppShape.chip,
                            colors = defaultChipColors,
                            border = WhoCallerThemeStyle.filterChipBorder(isSelected),
                        )
                    }
                }

                // Edits here pass through clampTag. Typing text that matches a chip label,
                // ignoring case, also makes that chip show as selected.
                Spacer(Modifier.height(8.dp))

                // Custom Tag Text Field
                OutlinedTextField(
                    value = tag,
                    onValueChange = { tag = TextBoxGuardrails.clampTag(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Custom Tag") },
                    trailingIcon = {
                        if (tag.isNotBlank()) {
                            // The pill appears only once the tag has non-blank text and compares
                            // its length with 30.
                            TextBoxCharacterCountPill(
                                count = tag.length,
                                max = 30,
                                modifier = Modifier.padding(end = 6.dp),
                            )
                        }
                    },
                    singleLine = true,
                    shape = AppShape.thumbnail,
                )

                Spacer(Modifier.height(12.dp))

                // Notes are not single-line, so line breaks are kept. Past three lines the field
                // scrolls instead of growing.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = TextBoxGuardrails.clampNotes(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notes") },
                    leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                    trailingIcon = {
                        if (notes.isNotBlank()) {
                            // Shown only for non-blank notes and compares the length with 500.
                            TextBoxCharacterCountPill(
                                count = notes.length,
                                max = 500,
                                modifier = Modifier.padding(end = 6.dp),
                            )
                        }
                    },
                    maxLines = 3,
                    shape = AppShape.thumbnail,
                )

                Spacer(Modifier.height(24.dp))

                // Action Buttons Section
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two theme branches use the same save logic, so any change to how values
                    // are cleaned must be made in both.
                    if (tron) {
                        // Cancel calls onDismiss directly and does not clear the fields first.
                        TronConsoleModalAction(
                            text = "Cancel",
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            icon = Icons.Default.Close,
                            primary = false,
                        )
                        // The 1.35 weight against Cancel's 1 gives Save about 57% (1.35 / 2.35) of
                        // the row width after the 10dp gap.
                        TronConsoleModalAction(
                            text = "Save Contact",
                            onClick = {
                                if (valid) {
                                    // If normalization gives a blank string, the trimmed raw input
                                    // is sent instead. Because valid already requires a non-blank
                                    // trimmed phone, onSave never receives an empty phone.
                                    val cleaned = PhoneNumberNormalizer.normalize(phone.trim())
                                    // Tag and notes are optional and can arrive as empty strings.
                                    // Name and phone are always non-blank here.
                                    onSave(name.trim(), cleaned.ifBlank { phone.trim() }, tag.trim(), notes.trim())
                                }
                            },
                            modifier = Modifier.weight(1.35f),
                            icon = Icons.Default.Check,
                            enabled = valid,
                        )
                    } else {
                        // The minimum height keeps the button at the shared touch-target size even
                        // with the reduced content padding.
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = AppTokens.Spacing.touchTargetMin),
                            shape = AppShape.button,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            Text("Cancel")
                        }

                        // Disabled while valid is false and shown in the surfaceVariant colour.
                        // The check inside onClick repeats that gate.
                        Button(
                            onClick = {
                                if (valid) {
                                    // Same cleaning as the Tron branch: normalize the trimmed
                                    // phone and fall back to the trimmed raw input if the result
                                    // is blank.
                                    val cleaned = PhoneNumberNormalizer.normalize(phone.trim())
                                    onSave(name.trim(), cleaned.ifBlank { phone.trim() }, tag.trim(), notes.trim())
                                }
                            },
                            modifier = Modifier
                                .weight(1.35f)
                                .heightIn(min = AppTokens.Spacing.touchTargetMin),
                            enabled = valid,
                            shape = AppShape.button,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                        ) {
                            Text("Save Contact")
                        }
                    }
                }
            }
            // Declared after the Column in the same Box, so the scanning band draws on top of the
            // form contents.
            if (tron) {
                TronConsoleModalBand(radiance.scan, TronGoldBright, 14.dp)
            }
        }
    }
}

/**
 * Uses the default empty name and phone, so the preview renders with Save disabled and the
 * built-in tags only.
 */
@Preview(showBackground = true)
@Composable
private fun AddContactDialogPreview() {
    AddContactDialog(
        onDismiss = {},
        onSave = { _, _, _, _ -> }
    )
}
