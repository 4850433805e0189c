/*
 * Lets the user pick which cities the world-clock pill cycles through. The cities already shown
 * come first (a tap removes one), then every preset city not yet chosen, filtered by the search
 * box (a tap adds one). Each change is reported at once through onCitiesChanged, so the caller
 * can save it; the dialog keeps its own copy of the list while it is open.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.AppShape
import com.example.util.WorldClockManager
import kotlinx.coroutines.delay
import java.util.Date

/**
 * World-clock city chooser. [selectedCities] seeds the chosen list; every add or remove hands the
 * whole new list to [onCitiesChanged].
 */
@Composable
fun WorldClockCityChooserDialog(
    selectedCities: List<WorldClockManager.WorldClockCity>,
    onDismiss: () -> Unit,
    onCitiesChanged: (List<WorldClockManager.WorldClockCity>) -> Unit,
) {
    val currentList = remember { mutableStateOf(selectedCities) }
    val hasInteracted = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val now = remember { mutableStateOf(Date()) }
    // The row times tick once a minute while the chooser is open.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            now.value = Date()
        }
    }
    val chosen = currentList.value
    val needle = query.value.trim()
    // Ids already chosen are left out, so a city is never offered twice.
    val offered = WorldClockManager.PRESET_GLOBAL_CITIES.filter { city ->
        chosen.none { it.id == city.id } &&
            (needle.isEmpty() || city.name.contains(needle, ignoreCase = true) ||
                city.country.contains(needle, ignoreCase = true))
    }
    val removeRow = RemoveCityItemContent(chosen, now.value, onCitiesChanged, hasInteracted, currentList)
    val addRow = AddCityItemContent(offered, now.value, onCitiesChanged, hasInteracted, currentList)

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "World clock cities",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    placeholder = searchPlaceholder,
                    leadingIcon = searchLeadingIcon,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    if (chosen.isNotEmpty()) item(content = showingNowHeader)
                    items(chosen.size, key = { "on-" + chosen[it].id }) { index ->
                        with(removeRow) { Content(index) }
                    }
                    if (offered.isEmpty()) item(content = noResultsMessage)
                    items(offered.size, key = { "off-" + offered[it].id }) { index ->
                        with(addRow) { Content(index) }
                    }
                }
            }
        }
    }
}

/** One city: flag, name and country, its local time, and a tick when it is already shown. */
@Composable
internal fun WorldClockCityRow(
    city: WorldClockManager.WorldClockCity,
    isSelected: Boolean,
    timeText: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(city.flagEmoji, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                city.name,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(city.country, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        Text(timeText, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        Text(if (isSelected) "✓" else "+", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }
}
