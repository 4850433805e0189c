/*
 * Persists a pending-work ledger, made of pending and parked lists, as one JSON string in
 * DataStore preferences. read decodes that string into a ledger, and write encodes the whole
 * ledger and replaces the stored string.
 */
package com.example.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * DataStore-backed [PendingWorkStore]: the whole ledger is one JSON document
 * under a single key, written through DataStore's `edit`.
 */
class DataStorePendingWorkStore(context: Context) : PendingWorkStore {

    private val store: DataStore<Preferences> = context.applicationContext.pendingWorkDataStore

    override suspend fun read(): PendingWorkLedger {
        // A missing stored value yields an empty ledger.
        val raw = store.data.firstOrNullSafe()
            ?.get(PENDING_WORK_KEY) ?: return PendingWorkLedger()
        // Text that is not valid JSON also yields an empty ledger instead of throwing.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return PendingWorkLedger()
        return PendingWorkLedger(
            root.optJSONArray(PENDING_LIST).readList(),
            root.optJSONArray(PARKED_LIST).readList(),
        )
    }

    override suspend fun write(ledger: PendingWorkLedger) {
        val root = JSONObject().apply {
            put(PENDING_LIST, ledger.pending.writeList())
            put(PARKED_LIST, ledger.parked.writeList())
        }
        val encoded = root.toString()
        // The stored document is replaced whole, so callers must pass the complete ledger rather
        // than just their changes.
        store.edit { prefs -> prefs[PENDING_WORK_KEY] = encoded }
    }

    private fun JSONArray?.readList(): List<PendingWork> {
        // A list key absent from the document reads as an empty list.
        if (this == null) return emptyList()
        // Entries that are not JSON objects, or that PendingWork.fromJson maps to null, are
        // dropped.
        return (0 until length()).mapNotNull { i ->
            optJSONObject(i)?.let { PendingWork.fromJson(it) }
        }
    }

    private fun List<PendingWork>.writeList(): JSONArray {
        val array = JSONArray()
        for (work in this) {
            array.put(work.toJson())
        }
        return array
    }

    private companion object {
        const val PENDING_LIST = "pending"
        const val PARKED_LIST = "parked"
        /**
         * One key holds the entire ledger document.
         */
        val PENDING_WORK_KEY = stringPreferencesKey("pending_work")
    }
}
