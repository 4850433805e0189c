/*
 * Deletes a custom tag everywhere it is stored: it removes it from user prefs, removes tag rows
 * and tag fields in the database, strips it from each matching caller's comma-separated tag list,
 * resets a filter that pointed at it, and emits a toast.
 */
package com.example.ui

import com.example.util.SafeLog
import com.example.util.TagColorHelper

internal suspend fun WhoCallerViewModel.deleteCustomTag(tag: String) {
    val cleanTag = TagColorHelper.cleanTag(tag)
    userPrefs.deleteCustomTag(cleanTag)
    // Stored tags may be saved cleaned, as typed, or with a leading '#'
    try {
        database.contactTagDao().deleteTagByName(cleanTag)
        database.contactTagDao().deleteTagByName(tag)
        database.contactTagDao().deleteTagByName("#$cleanTag")
        database.callerDao().clearCallerTag(cleanTag)
        database.callLogDao().clearCallLogTag(cleanTag)
    } catch (e: Exception) {
        // A failure in any database step is logged and skips the remaining steps in this block,
        // but the caller-list cleanup below still runs.
        SafeLog.w("WhoCallerViewModel", "Something in this part did not work", e)
    }
    val matchingContacts = database.callerDao().getCallersWithTagMatching(cleanTag)
    matchingContacts.forEach {
        // Each entry is cleaned before a case-insensitive comparison, so "Work, vip" loses "vip"
        // when deleting "VIP".
        val updatedTags = it.tag.split(",").map { t -> t.trim() }.filter { t -> !TagColorHelper.cleanTag(t).equals(cleanTag, ignoreCase = true) }
        repository.updateCallerTag(it.phone, updatedTags.joinToString(", "))
    }
    // The filter is compared against both the raw and the cleaned name.
    if (activeTagFilter.value.equals(tag, ignoreCase = true) || activeTagFilter.value.equals(cleanTag, ignoreCase = true)) setActiveTagFilter("ALL")
    _toastEvent.emit("Label \"$tag\" deleted")
}
