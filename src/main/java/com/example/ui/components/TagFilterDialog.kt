/*
 * Shows a modal for choosing which labels filter a list and whether items must match any or all of
 * them. The caller's selection and gate are copied into local state, and every checkbox, gate
 * switch and search keystroke edits only that copy. The copy reaches the caller only through
 * onApply when the apply button is pressed. Reset calls onClearAll, and closing the dialog calls
 * onDismiss. All exits go through requestDismiss, which restores the copy from the caller's values
 * and clears the search. The theme style flag picks between console-styled drawing and plain
 * Material surfaces, and both paths share the same state.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText

/**
 * Metadata Tag Filter Picker Dialog
 */
@Composable
fun TagFilterDialog(
    availableTags: List<String>,
    selectedTags: Set<String>,
    gate: TagFilterGate = TagFilterGate.OR,
    onDismiss: () -> Unit,
    onApply: (Set<String>, TagFilterGate) -> Unit,
    onClearAll: () -> Unit
) {
    // Working copy of the selection, seeded once on first composition because remember has no
    // keys; later changes to selectedTags while the dialog is shown do not reseed it, and only the
    // dismiss lambda writes selectedTags back into it.
    var tempSelected by remember { mutableStateOf(selectedTags.toSet()) }
    // Working copy of the gate, seeded from the caller's gate on first composition; the two
    // segment surfaces below change it, and it is handed to onApply together with tempSelected.
    var tempGate by remember { mutableStateOf(gate) }
    // Current search text, used only to narrow filteredTags; it is never sent to the caller, and
    // dismissal resets it to empty.
    var searchQuery by remember { mutableStateOf("") }
    // Set once the user changes anything; passed negated to the auto-dismiss signal
    var userInteracted by remember { mutableStateOf(false) }

    // Dismissal discards the temporary edits before notifying the caller
    val requestDismiss = rememberAutoDismissSignal(!userInteracted, 2000L) {
        tempSelected = selectedTags  // discard temp changes — use the applied state
        tempGate = gate
        searchQuery = ""
        // onDismiss runs last, so the caller is notified only after the local copies already match
        // the applied state again.
        onDismiss()
    }

    // Normalises the labels before display: each is trimmed, blank entries and any spelling of
    // "unknown" are dropped, and case-insensitive duplicates keep their first spelling. For
    // example, ["Work", " work ", "Unknown", "", "Home"] becomes ["Work", "Home"]. The result is
    // recomputed only when availableTags or searchQuery change.
    val filteredTags = remember(availableTags, searchQuery) {
        val unique = availableTags
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
            .distinctBy { it.lowercase() }
        // A blank query shows every normalised label; otherwise the trimmed query is matched as a
        // case-insensitive substring, so "  wo " against ["Work", "Home"] keeps only "Work".
        if (searchQuery.isBlank()) unique
        else unique.filter { it.contains(searchQuery.trim(), ignoreCase = true) }
    }

    // The theme style flag is read during composition, and the dialog branches on it for the
    // container, the title, the action buttons and the overlay band.
    val isTron = WhoCallerThemeStyle.isTron()
    // Supplies the animated breath and scan values used by the console plate and the band; isTron
    // is passed in so the state knows which style is active.
    val tron = rememberTronRadianceState(isTron)

    // Turning off the platform default width lets the 0.92 width fraction below apply to the whole
    // window rather than to the platform's narrower dialog width; outside taps and back presses go
    // through requestDismiss like every other exit.
    Dialog(
        onDismissRequest = requestDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Outer container at 92% of the window width with a maximum height of 580dp; the list
        // further down shrinks within that cap so the action row stays on screen.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 580.dp)
                .then(
                    if (isTron) {
                        // Console-styled plate whose glow and sweep follow the breath and scan
                        // values from the radiance state; its 14dp corner radius matches the
                        // swellRadius of the band drawn at the end.
                        Modifier.tronConsoleModalPlate(
                            hairlineColor = TronGold,
                            cornerColor = TronGoldBright,
                            substrate = TronSurface,
                            breath = tron.breath,
                            scan = tron.scan,
                            chamfer = 14.dp
                        )
                    } else {
                        // Plain style clips to the card shape and fills it with the surface
                        // colour, so the content cannot draw outside the rounded corners.
                        Modifier.clip(AppShape.card).background(MaterialTheme.colorScheme.surface, AppShape.card)
                    }
                )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // 36dp circular badge with the tune icon on the primary container colour,
                    // drawn the same way in both styles.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        TronIcon(
                            Icons.Default.Tune, "Filter Labels",
                            Modifier.size(AppTokens.Icon.md), MaterialTheme.colorScheme.primary
                        )
                    }
                    Column {
                        // Console style draws the title with an extra tag line and accent colours;
                        // plain style uses a bold titleMedium.
                        if (isTron) {
                            TronConsoleModalTitle(
                                text = "Filter by Labels",
                                kicker = "LABEL FILTER",
                                kickerColor = TronGoldBright,
                                titleColor = TronText,
                                titleSize = AppTokens.Type.titleMd
                            )
                        } else {
                            Text(
                                text = "Filter by Labels",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        // This count uses the raw size of availableTags, taken before trimming,
                        // blank removal and de-duplication, so it can differ from the number of
                        // rows in the list.
                        Text(
                            text = "${availableTags.size} labels available",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = AppTokens.Type.labelMd,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The close button uses requestDismiss instead of onDismiss directly, so pending
                // edits are discarded the same way as on any other dismissal.
                IconButton(onClick = requestDismiss, modifier = Modifier.size(AppTokens.Layout.touchMin)) {
                    Icon(Icons.Default.Close, "Close", Modifier.size(AppTokens.Icon.lg))
                }
            }

            Spacer(Modifier.height(14.dp))

            // --- AND / OR Intersection Logic Switch ---
            Text(
                "Filter Logic Gate",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
            )
            Spacer(Modifier.height(4.dp))
            // Two-segment switch on a half-transparent pill track; each segment takes equal
            // weight, and the active one is filled with primary and raised 2dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), AppShape.pill)
                    .padding(3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // OR Option
                val isOrActive = tempGate == TagFilterGate.OR
                Surface(
                    modifier = Modifier.weight(1f).clickable { 
                        // Changing the gate marks the dialog as interacted before the value
                        // changes, which flips the first argument given to the auto-dismiss signal
                        // to false.
                        userInteracted = true
                        tempGate = TagFilterGate.OR 
                    },
                    shape = AppShape.pill,
                    color = if (isOrActive) MaterialTheme.colorScheme.primary else Color.Transparent,
                    shadowElevation = if (isOrActive) 2.dp else 0.dp
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Match ANY (OR)",
                            color = if (isOrActive) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = fluid(11.5.sp),
                            fontWeight = if (isOrActive) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }

                // AND Option
                val isAndActive = tempGate == TagFilterGate.AND
                Surface(
                    modifier = Modifier.weight(1f).clickable { 
                        // Same as the OR segment: marks interaction first, then selects AND
                        // locally; nothing reaches the caller until apply.
                        userInteracted = true
                        tempGate = TagFilterGate.AND 
                    },
                    shape = AppShape.pill,
                    color = if (isAndActive) MaterialTheme.colorScheme.primary else Color.Transparent,
                    shadowElevation = if (isAndActive) 2.dp else 0.dp
                ) {
                    Row(
                        modifier = Modifier.padding(vertical = 7.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Match ALL (AND)",
                            color = if (isAndActive) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = fluid(11.5.sp),
                            fontWeight = if (isAndActive) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // The hint reads tempGate, so it updates as soon as a segment is tapped, even though
            // the caller's filter has not changed yet.
            Text(
                text = if (tempGate == TagFilterGate.OR) "• Shows items matching ANY of the selected labels" else "• Shows items that have ALL of the selected labels simultaneously",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                fontSize = AppTokens.Type.labelMd,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))

            // Search box
            if (availableTags.size > 4) {
                // The search field appears only when the raw label list has more than four
                // entries; with four or fewer, searchQuery stays empty, so filteredTags shows
                // every normalised label.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { userInteracted = true; searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontSize = 13.5.sp),
                    placeholder = {
                        Text("Search labels...", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Default.Search, "Search",
                            Modifier.size(AppTokens.Icon.lg),
                            MaterialTheme.colorScheme.primary
                        )
                    },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // The trailing clear icon exists only while the query is non-empty and
                            // resets just searchQuery; the selection is kept, including labels
                            // that were hidden by the search.
                            IconButton(onClick = { searchQuery = "" }, modifier = Modifier.size(AppTokens.Icon.lg)) {
                                Icon(Icons.Default.Close, "Clear", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurface)
                            }
                        }
                    },
                    shape = AppShape.chip,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
                    )
                )
                Spacer(Modifier.height(8.dp))
            }

            // Selected count + Select All
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts entries in the working selection, not the visible rows, so labels hidden
                // by the current search still count toward "N selected".
                Text(
                    text = if (tempSelected.isEmpty()) "No labels selected" else "${tempSelected.size} selected",
                    color = if (tempSelected.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                    fontSize = fluid(11.5.sp),
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Toggles between the full set and nothing by comparing sizes: with 5
                    // shown labels and 5 selected, it clears; otherwise it replaces the
                    // selection with every label currently shown in the list. The label below uses the
                    // same comparison, so the button text always matches what a tap will do.
                    TextButton(
                        onClick = {
                            userInteracted = true
                            tempSelected = if (tempSelected.size == filteredTags.size) emptySet() else filteredTags.toSet()
                        },
                        modifier = Modifier.heightIn(min = AppTokens.Layout.touchMin),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            if (tempSelected.size == filteredTags.size) "Deselect All" else "Select All",
                            fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The red Clear button is shown only while something is selected and empties
                    // the working selection in one step.
                    if (tempSelected.isNotEmpty()) {
                        TextButton(
                            onClick = { userInteracted = true; tempSelected = emptySet() },
                            modifier = Modifier.heightIn(min = AppTokens.Layout.touchMin),
                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text("Clear", fontSize = AppTokens.Type.labelMd, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
            )

            // Tag checkbox list
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(max = 240.dp)
            ) {
                // The empty state appears when the search matches nothing, and also when every
                // available label was blank or "unknown".
                if (filteredTags.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "No matching labels found", 
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // The lazy list sits in a box with weight(1f, fill = false) and a 240dp cap,
                    // so it takes only the height it needs up to that limit and then scrolls.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Using the label itself as the item key is valid because distinctBy on
                        // the lowercase form leaves no two equal strings in filteredTags, and
                        // LazyColumn requires unique keys.
                        items(filteredTags, key = { it }) { tag ->
                            val isChecked = tag in tempSelected

                            // The whole row is the toggle target with checkbox semantics; checking
                            // adds the label to the working set and unchecking removes it, after
                            // marking interaction. The selected background is drawn after the
                            // clip, so it follows the tile shape.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(AppShape.tile)
                                    .then(
                                        if (isChecked) Modifier.background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                                        else Modifier
                                    )
                                    .toggleable(
                                        value = isChecked,
                                        onValueChange = {
                                            userInteracted = true
                                            tempSelected = if (it) tempSelected + tag else tempSelected - tag
                                        },
                                        role = Role.Checkbox
                                    )
                                    .padding(horizontal = 10.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // onCheckedChange is null, so the checkbox only shows state; taps
                                // and accessibility actions are handled once by the row's
                                // toggleable.
                                Checkbox(
                                    checked = isChecked,
                                    onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = MaterialTheme.colorScheme.primary,
                                        uncheckedColor = MaterialTheme.colorScheme.outlineVariant
                                    )
                                )
                                Spacer(Modifier.width(10.dp))
                                // The label text is also the icon's content description, and the
                                // icon takes the primary tint when the row is checked.
                                Icon(
                                    Icons.Default.Label,
                                    tag,
                                    Modifier.size(AppTokens.Icon.sm),
                                    if (isChecked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                                )
                                Spacer(Modifier.width(8.dp))
                                // Long labels wrap to at most two lines, and bold weight marks the
                                // checked rows.
                                Text(
                                    text = tag,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        fontWeight = if (isChecked) FontWeight.Bold else FontWeight.Normal
                                    ),
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Action Buttons row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Console style uses custom action slabs; both branches call the same callbacks in
                // the same order, so changes to the exit behaviour must be made in both.
                if (isTron) {
                    // Console action slabs
                    TronConsoleModalAction(
                        text = "Reset All",
                        onClick = { onClearAll(); requestDismiss() },
                        modifier = Modifier.weight(1f),
                        primary = false
                    )
                    // An empty working selection is labelled "Show All" and is still sent through
                    // onApply as an empty set together with the current gate. The 1.3 weight makes
                    // this button wider than Reset.
                    TronConsoleModalAction(
                        text = if (tempSelected.isEmpty()) "Show All" else "Apply (${tempSelected.size})",
                        onClick = { onApply(tempSelected, tempGate); requestDismiss() },
                        modifier = Modifier.weight(1.3f),
                        icon = Icons.Default.Check
                    )
                } else {
                    // Plain-style reset, with the same order as the console slab: clear the
                    // caller's filter, then dismiss and discard local edits.
                    OutlinedButton(
                        onClick = { onClearAll(); requestDismiss() },
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = AppShape.chip
                    ) {
                        Icon(Icons.Default.ClearAll, "Clear", Modifier.size(AppTokens.Icon.sm))
                        Spacer(Modifier.width(6.dp))
                        Text("Reset All", fontSize = AppTokens.Type.labelMd)
                    }
                    // Plain-style apply at a fixed 48dp height, with the same label rule and
                    // callback order as the console action.
                    Button(
                        onClick = { onApply(tempSelected, tempGate); requestDismiss() },
                        modifier = Modifier.weight(1.3f).height(48.dp),
                        shape = AppShape.chip,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        TronIcon(Icons.Default.Check, "Apply", Modifier.size(AppTokens.Icon.sm))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (tempSelected.isEmpty()) "Show All" else "Apply (${tempSelected.size})",
                            fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            }
            // The band is added after the Column inside the Box, so it draws on top of the
            // content, sharing the scan value and the 14dp radius with the plate.
            if (isTron) {
                TronConsoleModalBand(
                    sweep = tron.scan,
                    color = TronGoldBright,
                    chamfer = 14.dp
                )
            }
        }
    }
}
