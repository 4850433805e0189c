/*
 * The Blocked tab: the blocked numbers and the calls that were turned away, each with an unblock
 * action and a call-back action. Tapping "Select" lets several numbers be unblocked at once; each
 * unblock also takes the number off the phone's own block list (unblockNumbers), whose current
 * state marks the rows it holds. Below them stand the block rules (BlockRulesSection); a number
 * blocked with a category shows it, and unblocking forgets it.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.BlockCategoryRules
import com.example.util.SystemBlockList
import kotlinx.coroutines.launch

@Composable
fun BlockedScreen(
    blockedCallers: List<CallerEntity>,
    blockedLogs: List<CallLogEntity>,
    onCall: (String) -> Unit,
    onUnblock: (String) -> Unit,
    onBack: () -> Unit,
    prefs: com.example.data.repository.UserPreferencesRepository? = null,
    onBlock: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val phoneBlockList = remember { mutableStateOf<SystemBlockList.PhoneBlockList?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(setOf<String>()) }
    val categories = remember { mutableStateOf(BlockCategoryRules.Snapshot.EMPTY) }
    LaunchedEffect(Unit) { phoneBlockList.value = SystemBlockList.phoneBlockList(context) }
    LaunchedEffect(blockedCallers) { categories.value = BlockCategoryRules.snapshot(blockedCallers.map { it.phone }, context) }

    fun unblock(numbers: List<String>) {
        numbers.forEach(onUnblock)
        scope.launch {
            numbers.forEach { BlockCategoryRules.clear(it, context) }
            unblockNumbers(numbers, context, phoneBlockList)
        }
    }

    fun onPhoneList(phone: String) = phoneBlockList.value?.contains(phone) == true

    @Composable
    fun BlockedRow(phone: String, title: String, subtitle: String, callBack: Boolean) {
        val isSelected = phone in selected.value
        val toggle = { selected.value = if (isSelected) selected.value - phone else selected.value + phone }
        CallerListRow(title, subtitle + if (onPhoneList(phone)) " · blocked on this phone" else "", { if (selectionMode.value) toggle() }) {
            if (selectionMode.value) {
                RowAction(if (isSelected) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank, "Select", toggle)
            } else {
                if (callBack) RowAction(Icons.Default.Call, "Call back") { onCall(phone) }
                RowAction(Icons.Default.LockOpen, "Unblock") { unblock(listOf(phone)) }
            }
        }
    }

    LazyColumn(modifier.fillMaxSize()) {
        item {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Blocked numbers", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (selectionMode.value) {
                    TextButton(
                        onClick = { unblock(selected.value.toList()); selected.value = emptySet(); selectionMode.value = false },
                        enabled = selected.value.isNotEmpty()
                    ) { Text("Unblock ${selected.value.size}") }
                }
                TextButton(onClick = { selectionMode.value = !selectionMode.value; selected.value = emptySet() }) {
                    Text(if (selectionMode.value) "Cancel" else "Select")
                }
            }
        }
        if (blockedCallers.isEmpty()) item { Text("No blocked numbers.", Modifier.padding(horizontal = 16.dp)) }
        items(blockedCallers, key = { "c" + it.phone }) { caller ->
            val kept = categories.value.entryFor(caller.phone)?.let { " · ${it.category.displayName}: ${it.displayDetail}" }.orEmpty()
            BlockedRow(caller.phone, caller.name.ifBlank { caller.phone }, caller.phone + kept, callBack = false)
        }
        item { Text("Turned-away calls", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium) }
        items(blockedLogs, key = { "l" + it.id }) { log ->
            BlockedRow(log.phone, log.callerName.ifBlank { log.phone }, "${log.phone} · ${log.callType.name.lowercase()}", callBack = true)
        }
        if (prefs != null) item { BlockRulesSection(prefs, onBlock, phoneBlockList) }
    }
}
