/*
 * Builds the set of tag names offered as personal custom tags. It pools cleaned tags from device
 * tags, blocked contacts' names and comma-separated merged tag strings, then appends fixed
 * defaults. Case variants are merged and Spam, Scam and Community Spam are removed.
 */
package com.example.ui

import com.example.data.model.ContactTagEntity
import com.example.util.TagColorHelper
import java.util.Locale

suspend fun personalCustomTags(
    androidDeviceTagSet: Set<String>,
    blockedContacts: List<ContactTagEntity>,
    mergedTagsList: List<String>,
    mergedSystemTagsList: List<String>,
): Set<String> {
    // A list keeps insertion order, and distinctBy keeps the first occurrence, so source order
    // decides which spelling survives: "work" from device tags beats the default "Work".
    val allCustomTags = mutableListOf<String>()

    // Device tags and contact names skip the Unknown, Spam and Scam checks used for the merged
    // lists.
    androidDeviceTagSet.map { TagColorHelper.cleanTag(it) }
        .filter { it.isNotBlank() }
        .forEach { allCustomTags.add(it) }

    blockedContacts.map { TagColorHelper.cleanTag(it.name) }
        .filter { it.isNotBlank() }
        .forEach { allCustomTags.add(it) }

    // Comma-separated entries are split into single tags; Unknown, Spam and Scam are left out
    mergedTagsList.flatMap { it.split(",") }
        .map { TagColorHelper.cleanTag(it) }
        .filter { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) && !it.equals("Spam", ignoreCase = true) && !it.equals("Scam", ignoreCase = true) }
        .forEach { allCustomTags.add(it) }

    // Same handling as above
    mergedSystemTagsList.flatMap { it.split(",") }
        .map { TagColorHelper.cleanTag(it) }
        .filter { it.isNotBlank() && !it.equals("Unknown", ignoreCase = true) && !it.equals("Spam", ignoreCase = true) && !it.equals("Scam", ignoreCase = true) }
        .forEach { allCustomTags.add(it) }

    // Defaults go last, so each appears only if no earlier source supplied a case variant.
    allCustomTags.addAll(
        listOf(
            "Personal",
            "Work",
            "Family",
            "Friends",
            "Doctor",
            "Delivery",
            "Finance",
            "Urgent",
            "Home",
        )
    )

    // Case-insensitive de-duplication, keeping the first spelling
    return allCustomTags
        .distinctBy { it.lowercase(Locale.ROOT) }
        .filterNot {
            // This is the only filter that catches Spam or Scam coming from device tags or contact
            // names.
            it.equals("Spam", ignoreCase = true) ||
            it.equals("Scam", ignoreCase = true) ||
            it.equals("Community Spam", ignoreCase = true)
        }
        .toSet()
}
