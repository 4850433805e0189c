/*
 * Shows nearby phones in a searchable list, with a radar panel that follows one of them.
 * LiveSearch holds the query text and lays names from namesBy, keyed by address, over the scanned
 * phones. It then filters them by name and picks the first fresh match as the radar target, whose
 * warmth comes from FindMyPhoneSignal. FindByNameField holds no state of its own: its edits and
 * its clear button write back into LiveSearch's query. A change to phones, the trimmed query or
 * namesBy reruns the filter.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.FindMyPhoneSignal
import com.example.util.NearbyPhone

@Composable
private fun LiveSearch(
    phones: List<NearbyPhone>,
    accent: Long,
    namesBy: Map<String, String>,
    onName: (String, String) -> Unit,
) {
    // Kept with remember rather than rememberSaveable, so the query is lost if this composable
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // The trimmed text drives both the filter and the summary. Input of only spaces counts as
    // empty and shows every phone, and " tab " matches "Tablet".
    val clean = query.trim()

    // Overlay the names given to phones by address, then match the query
    // against those names.
    val named = remember(phones, clean, namesBy) {
        // A name from namesBy replaces the scanned one. A phone with no name at all never matches
        // a non-empty query. For example, if phone A is scanned as "Tab" but namesBy maps its
        // address to "Kitchen", the query "kit" keeps A and "tab" drops it.
        phones
            .map { phone -> namesBy[phone.address]?.let { phone.copy(name = it) } ?: phone }
            .filter { phone -> clean.isEmpty() || phone.name?.trim()?.contains(clean, ignoreCase = true) == true }
    }

    // The first fresh phone that passes the filter is the radar target.
    val target = named.firstOrNull { it.isFresh() }
    // With no fresh phone among the matches, the target is null and warmth is 0, so the radar
    // still draws.
    val warmth = target?.let { FindMyPhoneSignal.warmthPercent(it.signalStrength) } ?: 0

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("bluetooth_finder_list"),
        contentPadding = PaddingValues(
            start = AppTokens.Spacing.screenH,
            top = AppTokens.Spacing.md,
            end = AppTokens.Spacing.screenH,
            bottom = AppTokens.Spacing.xl,
        ),
        verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
    ) {
        item(key = "search") {
            FindByNameField(
                value = query,
                onValueChange = { query = it },
            )
        }

        // Phones given a name, listed ahead of the scan results.
        if (namesBy.isNotEmpty()) {
            item(key = "named_phones") {
                NamedPhonesCard(namesBy, onName)
            }
        }

        item(key = "radar") { RadarPanel(warmth, target) }

        // The search field and radar stay visible, but with no phones scanned the summary and rows
        // are replaced by a placeholder.
        if (phones.isEmpty()) {
            item(key = "looking") { lookingPlaceholder() }
        } else {
            item(key = "summary") {
                // Equal sizes mean the filter removed nothing, which is always the case for a
                // blank query, so the total is shown. Otherwise the match count is shown with the
                // query. For example, 3 phones of which one matches "tab" gives "1 phone answers
                // to \"tab\"", and no matches gives "0 phones answer to …".
                val summary =
                    if (named.size == phones.size && phones.size == 1) {
                        "1 phone nearby"
                    } else if (named.size == phones.size) {
                        "${phones.size} phones nearby"
                    } else if (named.size == 1) {
                        "1 phone answers to \"$clean\""
                    } else {
                        "${named.size} phones answer to \"$clean\""
                    }
                Text(
                    text = summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Reached only when phones is non-empty, so this placeholder means the name filter
            // removed every phone.
            if (named.isEmpty()) {
                item(key = "no_name_match") { noNameMatchPlaceholder() }
            }

            // Addresses must be distinct among the matches, because LazyColumn requires unique
            // item keys.
            items(named, key = { it.address }) { phone ->
                // Keyed by address, so each phone keeps its row as the list updates.
                phoneRow(phone, accent, namesBy, onName)
            }
        }
    }
}

@Composable
private fun FindByNameField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller owns the text, so the field shows only what onValueChange has written back into
    // value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = true,
        readOnly = false,
        placeholder = {
            Text("Leave blank to find any phone nearby", fontSize = AppTokens.Type.bodyMd)
        },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // Clearing sends "" through the same callback as typing, so LiveSearch resets its
                // query and shows every phone again.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(Icons.Filled.Close, contentDescription = "Clear")
                }
            }
        } else {
            // With no text, the trailing slot is left empty and the clear button is removed.
            null
        },
        singleLine = true,
        shape = AppShape.pill,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
        ),
    )
}
