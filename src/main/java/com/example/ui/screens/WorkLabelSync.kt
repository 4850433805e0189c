/*
 * Merges work-label targets into the stored caller tags of matching contacts, skipping keys whose
 * target is already recorded in appliedWorkLabels. It maps contacts by key, keeps only pending
 * targets, then for each one looks up the caller row by phone, merges the tag, and writes the
 * database and cache only when the tag changed.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun syncWorkLabels(
    workLabelBook: List<BusinessContactEntity>,
    workLabelTargets: Map<String, String>,
    db: WhoCallerDatabase,
    appliedWorkLabels: ConcurrentHashMap<String, String>
) {
    // Contacts with a blank key are dropped, and if two contacts share a key, toMap keeps the
    // later one.
    val contactsByNumber = workLabelBook.mapNotNull { contact ->
        samePersonKey(contact.phone).takeIf { it.isNotBlank() }?.let { it to contact }
    }.toMap()
    // For example, applied {k=A} with targets {k=A, j=B} leaves only j pending.
    val pending = workLabelTargets.filter { (key, target) -> appliedWorkLabels[key] != target }
    if (pending.isEmpty()) return
    pending.forEach { (key, target) ->
        try {
            val contact = contactsByNumber[key] ?: return@forEach
            // Keeps only digits and plus signs, so "+1 (555) 010" becomes "+1555010".
            val contactPhone = contact.phone.replace(Regex("[^\\d+]"), "")
            if (contactPhone.isBlank()) return@forEach
            val normalizedPhone = PhoneNumberNormalizer.normalize(contactPhone)
            val callerDao = db.callerDao()
            val existingWorker = callerDao.getCallerByPhone(contactPhone, contactPhone, normalizedPhone)
            val existingTag = existingWorker?.tag.orEmpty()
            val mergedTag = mergeWorkTag(existingTag, target)
            if (mergedTag != existingTag) {
                callerDao.updateCallerTag(contactPhone, contactPhone, normalizedPhone, mergedTag)
                FastCacheManager.updateCallerTag(contactPhone, mergedTag)
            }
            // The key is recorded even when the tag was unchanged, so later calls skip it. A
            // missing contact or an exception leaves it unrecorded, so it is retried on the next
            // call.
            appliedWorkLabels[key] = target
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { SafeLog.w("BusinessScreen", "Something in this screen did not work", e) }
    }
}

/**
 * Adds [workLabel] to the comma-separated labels of [tag], unless it is blank or already one of
 * them (case ignored); otherwise [tag] comes back unchanged.
 */
private fun mergeWorkTag(tag: String, workLabel: String): String {
    val label = workLabel.trim()
    val labels = tag.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    if (label.isEmpty() || labels.any { it.equals(label, ignoreCase = true) }) return tag
    return (labels + label).joinToString(",")
}
