/*
 * The Calls tab: the call history grouped one row per number (GroupedCallLogsBuilder), with the
 * CallLogBucket chips for all, missed, incoming, outgoing and spam calls, the banner that
 * CallLogBannerRules picks while the log is being read, a "show more" step that widens the history
 * window, and per-row actions to open the profile, favourite, block or delete. A tap calls the
 * number, or in selection mode picks it (CallLogRowClick / CallLogSelectionChange) so several
 * histories can be deleted at once. A row's "More" menu rates the caller, labels it or picks its
 * ringtone (RateAction / TagContactAction / RingtoneAction, then the matching dialog); its
 * "Caller card" action opens the caller card (CallerCard) under the row. Pinned numbers are listed
 * first. Also holds the plain caller row the other list tabs share.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.ui.components.CallerRatingDialog
import com.example.ui.components.CustomRingtonePickerDialog
import com.example.ui.components.TagSelectionDialog
import com.example.ui.CallFilter
import java.text.DateFormat
import java.util.Date

/** The call history, newest person first. */
@Composable
fun CallsScreen(
    groupedLogs: List<GroupedCallLog>,
    callFilter: CallFilter,
    isLoading: Boolean,
    hasMoreHistory: Boolean,
    onFilterChange: (CallFilter) -> Unit,
    onLoadMore: () -> Unit,
    onCall: (String) -> Unit,
    onLogClick: (CallLogEntity) -> Unit,
    onToggleFavorite: (GroupedCallLog) -> Unit,
    onToggleBlock: (GroupedCallLog) -> Unit,
    onDeleteHistory: (String) -> Unit,
    modifier: Modifier = Modifier,
    onRate: (phone: String, name: String, rating: Float, comment: String) -> Unit = { _, _, _, _ -> },
    onTagChange: (phone: String, tag: String) -> Unit = { _, _ -> },
    callerCard: (@Composable (phone: String, name: String, caller: CallerEntity?) -> Unit)? = null,
) {
    // Pinned numbers (UserPreferencesRepository.pinnedContacts) come first, each group in its order.
    val context = androidx.compose.ui.platform.LocalContext.current
    val pinned by remember { com.example.data.repository.UserPreferencesRepository(context.applicationContext) }
        .pinnedContacts.collectAsState(initial = emptySet())
    val rows = remember(groupedLogs, pinned) {
        groupedLogs.sortedByDescending { g -> pinned.any { com.example.util.PhoneNumberNormalizer.isSameNumber(it, g.rawPhone) } }
    }
    val openCard = remember { mutableStateOf<String?>(null) }
    val isSelectionMode = remember { mutableStateOf(false) }
    val selectedPhoneNumbers = remember { mutableStateOf(listOf<String>()) }
    val haptic = LocalHapticFeedback.current
    val activeRatingContact = remember { mutableStateOf<Triple<String, String, Float>?>(null) }
    val activeTagContact = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val activeRingtonePhone = remember { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                Modifier.weight(1f).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(CallLogBucket.entries) { bucket ->
                    FilterChip(
                        selected = bucket.chip == callFilter,
                        onClick = { onFilterChange(bucket.chip) },
                        label = { Text(bucket.name.lowercase().replaceFirstChar { it.uppercase() }) }
                    )
                }
            }
            if (isSelectionMode.value) {
                TextButton(
                    onClick = {
                        selectedPhoneNumbers.value.distinct().forEach(onDeleteHistory)
                        selectedPhoneNumbers.value = emptyList()
                        isSelectionMode.value = false
                    },
                    enabled = selectedPhoneNumbers.value.isNotEmpty()
                ) { Text("Delete ${selectedPhoneNumbers.value.distinct().size}") }
            }
            TextButton(onClick = { isSelectionMode.value = !isSelectionMode.value; selectedPhoneNumbers.value = emptyList() }) {
                Text(if (isSelectionMode.value) "Cancel" else "Select")
            }
        }
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (CallLogBannerRules.bannerFor(hasRows = groupedLogs.isNotEmpty(), isLoading = isLoading) == CallLogBanner.BRINGING_IN) {
            Text("Bringing in your call history…", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (groupedLogs.isEmpty()) {
            Text("No calls yet.", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(rows, key = { it.groupKey }) { group ->
                val log = group.latestLog
                val isSelected = log.phone in selectedPhoneNumbers.value
                CallerListRow(
                    title = group.displayName,
                    subtitle = "${log.callType.name.lowercase()} · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(log.timestamp))}" +
                        (if (group.allLogs.size > 1) " · ${group.allLogs.size} calls" else "") +
                        (if (log.isSpam) " · spam" else ""),
                    onClick = CallLogRowClick(isSelected, log, { phone, _ -> onCall(phone) }, isSelectionMode, selectedPhoneNumbers),
                    card = callerCard?.takeIf { openCard.value == group.groupKey }?.let { card ->
                        // A row without a name shows the number; the card then has no name to offer its editors.
                        { card(group.rawPhone, group.displayName.takeIf { name -> name.any(Char::isLetter) }.orEmpty(), group.caller) }
                    },
                    actions = {
                        if (isSelectionMode.value) {
                            val onChange = CallLogSelectionChange(log, selectedPhoneNumbers)
                            RowAction(if (isSelected) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank, "Select") { onChange(!isSelected) }
                        } else {
                            RowAction(Icons.Default.Info, "Profile") { onLogClick(log) }
                            if (callerCard != null) CardToggle(openCard, group.groupKey)
                            RowAction(if (group.isFavorite) Icons.Default.Star else Icons.Default.StarBorder, "Favourite") { onToggleFavorite(group) }
                            RowAction(Icons.Default.Block, "Block") { onToggleBlock(group) }
                            RowAction(Icons.Default.Delete, "Delete history") { onDeleteHistory(group.rawPhone) }
                            val menuOpen = remember { mutableStateOf(false) }
                            Box {
                                RowAction(Icons.Default.MoreVert, "More") { menuOpen.value = true }
                                DropdownMenu(menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                                    val caller = group.caller
                                    val choices = listOf(
                                        "Rate" to RateAction(haptic, log, group, caller?.rating ?: 0f, activeRatingContact),
                                        "Label" to TagContactAction(haptic, log, group, caller?.tag.orEmpty(), activeTagContact),
                                        "Ringtone" to RingtoneAction(haptic, group.rawPhone, activeRingtonePhone),
                                    )
                                    choices.forEach { (label, action) ->
                                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen.value = false; action() })
                                    }
                                }
                            }
                        }
                    }
                )
            }
            if (hasMoreHistory && callFilter == CallFilter.ALL) {
                item { TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("Show older calls") } }
            }
        }
    }
    activeRatingContact.value?.let { (phone, name, rating) ->
        CallerRatingDialog(phone, name, onDismiss = { activeRatingContact.value = null },
            onSubmit = { stars, comment -> onRate(phone, name, stars, comment) }, initialRating = rating.toInt())
    }
    activeTagContact.value?.let { (phone, name, tag) ->
        // A caller's labels are kept as one comma-separated tag.
        TagSelectionDialog(name, tag.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet(),
            onDismiss = { activeTagContact.value = null }, onSave = { tags -> onTagChange(phone, tags.joinToString(", ")) })
    }
    activeRingtonePhone.value?.let { phone ->
        val group = groupedLogs.firstOrNull { it.rawPhone == phone }
        CustomRingtonePickerDialog(group?.caller ?: CallerEntity(phone, group?.displayName.orEmpty()),
            onDismiss = { activeRingtonePhone.value = null })
    }
}

/** One line of a person list: title, subtitle and the row's action icons, with [card] under it when open. */
@Composable
internal fun CallerListRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    highlight: Pair<Int, Int>? = null,
    card: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // The part of the title that matched a search is shown bold.
            val shownTitle = androidx.compose.ui.text.buildAnnotatedString {
                append(title)
                highlight?.let { (start, end) ->
                    if (start in 0..end && end <= title.length) {
                        addStyle(androidx.compose.ui.text.SpanStyle(fontWeight = androidx.compose.ui.text.font.FontWeight.Bold), start, end)
                    }
                }
            }
            Text(shownTitle, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        actions()
    }
    card?.invoke()
    HorizontalDivider()
}

/** The row action that opens the caller card under the row [key], or closes it when open. */
@Composable
internal fun CardToggle(openCard: androidx.compose.runtime.MutableState<String?>, key: String) {
    val isOpen = openCard.value == key
    RowAction(if (isOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Caller card") {
        openCard.value = if (isOpen) null else key
    }
}

@Composable
internal fun RowAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, contentDescription = label) }
}
