/*
 * Suspending contract for reading and writing stored contacts. save returns the persisted set, so
 * callers can use that set rather than their own input.
 */
package com.example.ui.coordinators

import com.example.data.model.CallerEntity

/** Local contacts persistence. */
interface ContactsLocalStore {
    suspend fun load(): List<CallerEntity>

    /** Persists the given phonebook and returns the persisted set. */
    suspend fun save(phonebook: List<CallerEntity>): List<CallerEntity>
}
