package com.example.ui.coordinators

import com.example.data.model.CallerEntity

/** Device phonebook reader for the manual refresh. */
interface ContactsPhonebookReader {
    /**
     * Suspending source of device phonebook entries as CallerEntity rows.
     */
    suspend fun read(): List<CallerEntity>?
}
