/*
 * Each phone key collected from a flow takes the first name that getCallerEntityFlow yields for it
 * and writes that name into the shared list state. Only the first row whose phone equals the key
 * is renamed.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

private class MergedContactsCollector(
    private val mergedContactsState: MutableState<List<CallerEntity>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val key = value
        val freshName = withContext(Dispatchers.Default) {
            getCallerEntityFlow(key).firstOrNull()?.name
        }
        if (freshName.isNullOrBlank()) return
        val merged = withContext(Dispatchers.Default) {
            // The state's list is copied rather than changed in place, and the copy is assigned
            // back even when no row was renamed.
            val mutable = mergedContactsState.value.mapTo(ArrayList<CallerEntity>(mergedContactsState.value.size)) { it }
            val idx = mutable.indexOfFirst { it.phone == key }
            if (idx >= 0) {
                val old = mutable[idx]
                if (old.name != freshName) {
                    mutable[idx] = old.copy(name = freshName)
                }
            }
            mutable
        }
        mergedContactsState.value = merged
    }
}
