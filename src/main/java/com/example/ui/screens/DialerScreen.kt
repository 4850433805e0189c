/*
 * The Dialer tab: the number being typed, the people whose name or number fits it (T9 and the live
 * phonebook, ranked by the view model), the recent calls while nothing is typed, and the keypad.
 * Rows are DialerRecentItemContent / DialerSearchResultItem. A physical keyboard types through DialerKeyHandler. The number shows in DialerNumberDisplay with
 * its caret (keys type and delete at the caret), and the favourites strip sits above the recents.
 * On a phone with two SIMs, SIM 1 / SIM 2 chips above the call button pick the SIM every call
 * from this screen goes out on.
 */
package com.example.ui.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.SimManagerHelper

private val KEYPAD = listOf("123", "456", "789", "*0#")

@Composable
fun DialerScreen(
    dialString: String,
    t9Matches: List<CallerEntity>,
    recentLogs: List<CallLogEntity>,
    onDialStringChange: (String) -> Unit,
    onCall: (String) -> Unit,
    onAddContact: (String) -> Unit,
    modifier: Modifier = Modifier,
    favourites: List<CallerEntity> = emptyList(),
) {
    val localInput = remember { mutableStateOf(dialString) }
    val filledFromEmpty = localInput.value.isEmpty() && dialString.isNotEmpty()
    localInput.value = dialString
    // The caret stands at the end until the person taps inside the number.
    val caret = remember { mutableStateOf(dialString.length) }
    if (caret.value > dialString.length || filledFromEmpty) caret.value = dialString.length
    val typeAtCaret: (String) -> Unit = { key ->
        val text = localInput.value
        val at = caret.value.coerceIn(0, text.length)
        onDialStringChange(text.substring(0, at) + key + text.substring(at))
        caret.value = at + key.length
    }
    val deleteAtCaret: () -> Unit = {
        val text = localInput.value
        val at = caret.value.coerceIn(0, text.length)
        if (at > 0) {
            onDialStringChange(text.substring(0, at - 1) + text.substring(at))
            caret.value = at - 1
        }
    }
    // With two SIMs the person picks the one to call on (starting from the Settings choice), and
    // the call goes out on it; with one, onCall places it on the default SIM.
    val context = androidx.compose.ui.platform.LocalContext.current
    val dualSim = remember { SimManagerHelper.hasSim2(context) }
    val simSlot = remember { mutableIntStateOf(com.example.defaultCallingSimSlot(context) ?: 1) }
    val callSlot = simSlot.intValue
    val callOn: (String, Int?) -> Unit = { number, slot ->
        if (dualSim) com.example.placeCall(context, number, slot ?: callSlot) else onCall(number)
    }
    val keyHandler = remember(onCall, callSlot) {
        DialerKeyHandler(
            handleDigit = { typeAtCaret(it) },
            handleDelete = { deleteAtCaret() },
            callSlot = callSlot,
            onCallClick = { number, _, slot -> callOn(number, slot) },
            localInput = localInput,
        )
    }
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current
    val listMeasures = remember { DialerListMeasures() }
    val radiance = com.example.ui.components.rememberTronRadianceState(enabled = false)
    Column(modifier.fillMaxSize().onKeyEvent(keyHandler).focusable()) {
        LazyColumn(Modifier.weight(1f)) {
            if (dialString.isBlank()) {
                item { com.example.ui.components.DialerFavouritesStrip(favourites, onCall = { callOn(it.phone, null) }) }
                // Speed dial: the favourites in their saved order, numbered; a tap puts the number on the pad.
                val speedDial = SpeedDialItem(favourites, listMeasures, onDialStringChange, haptic)
                items(favourites.size, key = { "speed_" + favourites[it].phone }) { speedDial(this, it) }
                val recents = recentLogs.take(30)
                val recentRow = DialerRecentItemContent(
                    recents, listMeasures, onDialStringChange, haptic, callSlot = callSlot,
                    onCallClick = { slot, log, _ -> callOn(log.phone, slot) },
                    keypadOffersConversations = false, dialerRadiance = radiance,
                )
                items(recents.size, key = { recents[it].id }) { recentRow(this, it) }
            } else {
                val results = t9Matches.map {
                    DialerSearchResult(it.phone, it.name, if (it.isContact) "Contact" else it.location, it.isContact, it.isSpam, it.rating, callType = null)
                }
                val resultRow = DialerSearchResultItem(
                    results, listMeasures, onDialStringChange, haptic, callSlot = callSlot,
                    onCallClick = { number, _, slot -> callOn(number, slot) },
                    keypadOffersConversations = false, dialerRadiance = radiance,
                )
                items(results.size, key = { results[it].phone }) { resultRow(this, it) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onAddContact(dialString) }, enabled = dialString.isNotBlank()) {
                Icon(Icons.Default.PersonAdd, contentDescription = "Add contact")
            }
            com.example.ui.components.DialerNumberDisplay(
                raw = dialString,
                caretPosition = caret.value.coerceIn(0, dialString.length),
                onCaretChange = { caret.value = it },
                onLongPress = { onDialStringChange(""); caret.value = 0 },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
            )
            IconButton(onClick = deleteAtCaret, enabled = dialString.isNotEmpty()) {
                Icon(Icons.Default.Backspace, contentDescription = "Delete")
            }
        }
        KEYPAD.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                row.forEach { key ->
                    TextButton(onClick = { typeAtCaret(key.toString()) }) {
                        Text(key.toString(), style = MaterialTheme.typography.headlineSmall)
                    }
                }
            }
        }
        if (dualSim) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                listOf(1, 2).forEach { slot ->
                    FilterChip(
                        selected = callSlot == slot,
                        onClick = { simSlot.intValue = slot },
                        label = { Text("SIM $slot") },
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.Center) {
            FilledIconButton(onClick = { callOn(dialString, null) }, enabled = dialString.isNotBlank()) {
                Icon(Icons.Default.Call, contentDescription = "Call")
            }
        }
    }
}
