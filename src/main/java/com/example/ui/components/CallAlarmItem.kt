/*
 * Renders one row of a lazy alarm list: it picks the alarm at the given index and passes the card
 * five callbacks made by helper functions. Toggle, delete and reschedule all get the same
 * changeToken and pendingAlarmChanges states, so they share that state with whoever holds it.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallAlarmEntity

// One row of the alarm list: builds the remembered card callbacks and shows the card.
private class CallAlarmItem(
    private val items: List<CallAlarmEntity>,
    private val context: Context,
    private val db: WhoCallerDatabase,
    private val showAddOrEditDialog: MutableState<Boolean>,
    private val changeToken: MutableState<Int>,
    private val pendingAlarmChanges: MutableState<Any?>,
    private val isEditingExisting: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or this lookup throws.
        val alarm = items[index]
        // Each callback is remembered so it survives recomposition, and is rebuilt only when one
        // of its listed keys changes.
        val onToggle = remember(alarm, context, db) { toggleAlarm(alarm, context, changeToken, pendingAlarmChanges, db) }
        val onEdit = remember(alarm, context, showAddOrEditDialog) { editAlarm(alarm, context, isEditingExisting, showAddOrEditDialog) }
        val onDelete = remember(alarm, context, db) { deleteAlarm(alarm, context, changeToken, pendingAlarmChanges, db) }
        val onTest = remember(alarm, db, context) { testAlarm(context, alarm,db) }
        val onReschedule = remember(alarm, context, db) { rescheduleAlarm(alarm, context, changeToken, pendingAlarmChanges, db) }
        EnhancedCallAlarmCard(alarm = alarm, onToggle = onToggle, onEdit = onEdit, onDelete = onDelete, onTest = onTest, onReschedule = onReschedule)
    }
}
