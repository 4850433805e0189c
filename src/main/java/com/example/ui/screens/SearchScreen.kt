/*
 * The Sherlock AI search tab: one box that finds people by name or number among the app's callers
 * and the phonebook (ranked by the view model). When the box holds a number, the number itself can
 * be called, pinned, favourited or blocked as spam through the SearchScreen* actions. The part of
 * each name that matches is shown bold (SmartSearchHelper.findHighlightRange). The box's mic opens
 * VoiceSearchDialog, which calls a spoken contact or hands what was heard back to the box or the keypad.
 * Each row opens the caller card; a number nobody here knows can be looked up online (numberLookup).
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TopSearchBar
import com.example.ui.components.VoiceSearchDialog
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(
    searchQuery: String,
    results: List<CallerEntity>,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository,
    onQueryChange: (String) -> Unit,
    onCall: (String) -> Unit,
    onCallerClick: (CallerEntity) -> Unit,
    modifier: Modifier = Modifier,
    onOpenDialer: (String) -> Unit = {},
    callerCard: (@Composable (phone: String, name: String, caller: CallerEntity?) -> Unit)? = null,
    numberLookup: (@Composable (phone: String, onDismiss: () -> Unit, onResult: (String) -> Unit) -> Unit)? = null,
) {
    val openCard = remember { mutableStateOf<String?>(null) }
    val lookupPhone = remember { mutableStateOf<String?>(null) }
    val lookupResult = remember { mutableStateOf<Pair<String, String>?>(null) }
    lookupPhone.value?.let { phone -> numberLookup?.invoke(phone, { lookupPhone.value = null }, { lookupResult.value = phone to it }) }
    val voiceSearch = remember { mutableStateOf(false) }
    if (voiceSearch.value) {
        val close = { voiceSearch.value = false }
        VoiceSearchDialog(
            onDismiss = close,
            onCall = { phone, _ -> close(); onCall(phone) },
            onSearchDirectory = { heard -> close(); onQueryChange(heard) },
            onOpenDialer = { heard -> close(); onOpenDialer(heard) },
        )
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val trimmedQuery = searchQuery.trim()
    val queryIsNumber = trimmedQuery.isNotEmpty() && trimmedQuery.all { it.isDigit() || it in "+-() " }
    Column(modifier.fillMaxSize()) {
        TopSearchBar(searchQuery, onQueryChange, Modifier.fillMaxWidth().padding(8.dp),
            placeholder = "Search a name or number", onVoiceClick = { voiceSearch.value = true })
        if (queryIsNumber) {
            val known = results.firstOrNull { PhoneNumberNormalizer.isSameNumber(it.phone, trimmedQuery) }
            val isFavorite = known?.isFavorite == true
            Row(Modifier.padding(horizontal = 8.dp)) {
                TextButton(onClick = { onCall(trimmedQuery) }) { Text("Call") }
                TextButton(onClick = {
                    scope.launch(Dispatchers.IO) { SearchScreenFavoriteToggle(db, trimmedQuery, isFavorite, context)() }
                }) { Text(if (isFavorite) "Unfavourite" else "Favourite") }
                TextButton(onClick = {
                    scope.launch(Dispatchers.IO) {
                        SearchScreenPinToggle(userPrefs, PhoneNumberNormalizer.canonicalKey(trimmedQuery), context, false, trimmedQuery)()
                    }
                }) { Text("Pin") }
                TextButton(onClick = { scope.launch(Dispatchers.IO) { SearchScreenSpamBlock(db, trimmedQuery, context)() } }) {
                    Text("Block as spam")
                }
            }
        }
        if (trimmedQuery.isNotEmpty() && results.isEmpty()) {
            Text("Nobody found for \"$trimmedQuery\".", Modifier.padding(16.dp))
            // A number nobody here knows can still be looked up online (Sherlock's lookup).
            if (queryIsNumber && numberLookup != null) {
                TextButton(onClick = { lookupResult.value = null; lookupPhone.value = trimmedQuery }) { Text("Look up online") }
                lookupResult.value?.takeIf { it.first == trimmedQuery }?.let { Text(it.second, Modifier.padding(horizontal = 16.dp)) }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(results, key = { it.phone }) { caller ->
                val subtitle = listOfNotNull(caller.phone, caller.tag.takeIf { it.isNotBlank() }, if (caller.isSpam) "spam" else null)
                val title = caller.name.ifBlank { caller.phone }
                CallerListRow(
                    title, subtitle.joinToString(" · "), { onCallerClick(caller) },
                    highlight = com.example.util.SmartSearchHelper.findHighlightRange(title, trimmedQuery),
                    card = callerCard?.takeIf { openCard.value == caller.phone }?.let { card -> { card(caller.phone, caller.name, caller) } },
                ) {
                    if (callerCard != null) CardToggle(openCard, caller.phone)
                    if (caller.isFavorite) RowAction(Icons.Default.Star, "Favourite") { onCallerClick(caller) }
                    RowAction(Icons.Default.Call, "Call") { onCall(caller.phone) }
                }
            }
        }
    }
}
