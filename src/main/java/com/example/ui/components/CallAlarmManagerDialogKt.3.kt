/*
 * Saves call alarms optimistically and draws alarm cards. onAlarmSaved adds a pending entry to
 * shared Compose state, closes the editor and shows feedback before any database work. It then
 * writes on the application scope and settles the entry through the caller's scope once the write
 * ends. EnhancedCallAlarmCard sorts an alarm into a category, picks an accent colour from it, and
 * passes everything to EnhancedCallAlarmCardContent.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.blueLight
import com.example.ui.theme.greenLight
import com.example.ui.theme.pinkLight
import com.example.ui.theme.videoActionPurple
import com.example.util.AlarmSaveState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * isSaving and pendingId are shared with the caller; pendingId only grows, so every save gets an
 * id no earlier save used.
 */
private fun onAlarmSaved(
    context: Context,
    isSaving: MutableState<Boolean>,
    pendingId: MutableState<Long>,
    pendingAlarms: MutableState<List<AlarmSaveState.Pending<CallAlarmEntity>>>,
    editingAlarm: MutableState<CallAlarmEntity?>,
    callAlarmScope: CoroutineScope,
    db: WhoCallerDatabase,
    selectedContactIds: Set<Long>,
    alarm: CallAlarmEntity
) {
    // Ignore further saves while one is still in flight
    if (isSaving.value) return

    // Either field is enough to mark the alarm as family; the flag is passed straight to the DAO
    // save.
    val isFamilyAlarm = alarm.targetType == "FAMILY_MEMBER" || alarm.alarmType == "FAMILY_REMOTE"
    // An id of 0 means the alarm was never stored, so it is created rather than updated.
    val action = if (alarm.id == 0L) AlarmSaveState.Action.CREATE else AlarmSaveState.Action.UPDATE

    // 1. Allocate a pending id; a new alarm is shown under the negated id
    //    until it has been stored.
    pendingId.value += 1
    val id = pendingId.value
    // For example, with the counter at 3 it becomes 4 and a new alarm is shown as id -4, while an
    // existing alarm keeps its own id.
    val displayed = if (alarm.id == 0L) alarm.copy(id = -id) else alarm

    // 2. Optimistically show the saved state right now
    pendingAlarms.value = AlarmSaveState.put(
        pendingAlarms.value,
        AlarmSaveState.Pending(id, action, displayed, alarm.id, alarm.createdAt)
    )

    // 3. Mark the save as in flight and close the editor immediately
    isSaving.value = true
    editingAlarm.value = null

    // 4. Feedback now, before any persistence work
    TronConsoleNotifier.notify(context, AlarmSaveState.doneMessage(action))

    // 5. Persist on the application scope, not on the cancellable composition scope
    WhoCallerDatabase.applicationScope.launch {
        val ok = withContext(Dispatchers.IO) {
            // runCatching turns any exception from the save into ok = false, so a failed write
            // resolves the entry instead of ending the coroutine.
            runCatching { db.callAlarmDao().save(alarm, selectedContactIds, isFamilyAlarm) }.isSuccess
        }
        // The entry is resolved and isSaving cleared in the same block, so a new save is accepted
        // only after this entry is settled.
        callAlarmScope.launch {
            pendingAlarms.value = AlarmSaveState.resolve(pendingAlarms.value, id, action, ok)
            isSaving.value = false
        }
    }
}

// -----------------------------------------------------------------------------
// Alarm Card
// -----------------------------------------------------------------------------

@Composable
fun EnhancedCallAlarmCard(
    alarm: CallAlarmEntity,
    onToggle: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDuplicate: () -> Unit,
    onTestNow: () -> Unit,
    onDelete: () -> Unit
) {
    val isFamily = alarm.targetType == "FAMILY_MEMBER" ||
            alarm.alarmType == "FAMILY_REMOTE"
    val isStaff = alarm.targetType == "STAFF_MEMBER" ||
            alarm.alarmType == "STAFF_ASSIGNED"
    val isMeme = alarm.alarmType == "MEME_VIDEO" || alarm.alarmType == "MEME"
    val isVideo = alarm.alarmType == "VIDEO_ACTION"

    // Checks run in order, so an alarm that is both family and staff gets the family colour.
    val accent = when {
        isFamily -> pinkLight
        isStaff -> greenLight
        isMeme -> Color(0xFFFF6D00)
        isVideo -> videoActionPurple
        else -> blueLight
    }

    val shape = AppShape.card
    // A disabled alarm gets a fainter background and a neutral outline instead of its accent.
    val bgColor = if (alarm.isEnabled)
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    else
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
    val borderColor = if (alarm.isEnabled)
        accent.copy(alpha = 0.4f)
    else
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = bgColor),
        border = BorderStroke(1.dp, borderColor)
    ) {
        EnhancedCallAlarmCardContent(alarm, onToggle, isFamily, isStaff, isMeme, isVideo, accent, onTestNow, onEdit, onDuplicate, onDelete)
    }
}
