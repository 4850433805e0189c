/*
 * Renames every row in the current merged state whose phone matches the given number, exactly or
 * by PhoneNumberNormalizer.isSameNumber. It returns a new list and does not write it back to the
 * state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer

/** The same list with the entries for one number renamed to a fresher name. */
private suspend fun contactsWithFreshName(
    mergedContactsState: MutableState<List<CallerEntity>>,
    phone: String,
    freshName: String
): List<CallerEntity> {
    val current = mergedContactsState.value
    return current.map { c ->
        if (c.phone == phone || PhoneNumberNormalizer.isSameNumber(c.phone, phone)) {
            c.copy(name = freshName)
        } else {
            c
        }
    }
}
