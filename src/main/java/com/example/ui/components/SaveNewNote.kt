/*
 * Stores a new note on the IO dispatcher, then resumes on the caller's context. There it closes
 * the dialog, clears the form, bumps a refresh timestamp and shows a notification.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNewNote(
    context: Context,
    noteClientPhone: MutableState<String>,
    noteClientName: MutableState<String>,
    noteTitle: MutableState<String>,
    noteContent: MutableState<String>,
    showNewNoteDialog: MutableState<Boolean>,
    refreshTrigger: MutableLongState
) {
    withContext(Dispatchers.IO) {
        addNoteToVault(
            context,
            noteClientPhone,
            noteClientName,
            noteTitle,
            noteContent
        )
    }
    showNewNoteDialog.value = false
    noteTitle.value = ""
    noteContent.value = ""
    // The client name is not reset here, so it keeps its value for the next note.
    noteClientPhone.value = ""
    // The current time in milliseconds gives the trigger a different value on each save.
    refreshTrigger.longValue = System.currentTimeMillis()
    TronConsoleNotifier.notify(context, "Note added to Drive!")
}
