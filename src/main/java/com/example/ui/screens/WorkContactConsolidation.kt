/*
 * Decides whether the work entries that share one phone can be folded into one.
 * decideWorkConsolidation asks workMergeConflict for a reason to keep them apart. That check
 * compares the named fields first, then whole workEntryFingerprint strings. Any reason yields
 * KeepBoth; otherwise Fold keeps the most recently contacted entry and lists the other phones.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity
import kotlin.comparisons.compareBy

// Joins every workflow-bearing field (trimmed) with a unit separator so that
// entries with identical work produce identical fingerprints.
fun workEntryFingerprint(contact: BusinessContactEntity): String =
    listOf(
        contact.name.trim(),
        contact.company.trim(),
        contact.role.trim(),
        contact.email.trim(),
        contact.isLead,
        contact.isBusinessContact,
        contact.leadStatus.trim(),
        contact.leadValue,
        contact.tags.trim(),
        contact.notes.trim(),
        contact.whatsappInboxCode.trim(),
        contact.dealTitle.trim(),
        contact.quotationNumber.trim(),
        contact.quotationAmount,
        contact.quotationNotes.trim(),
        contact.quotationSentTimestamp,
        contact.closedDealAmount,
        contact.advancePaidAmount,
        contact.dealClosedTimestamp,
        contact.projectScope.trim(),
        contact.deliveryDeadline.trim(),
        contact.deliveryDocketNo.trim(),
        contact.deliveryNotes.trim(),
        contact.deliveredTimestamp,
        contact.deliveryStatus.trim(),
        contact.isAmcClient,
        contact.amcStartDate.trim(),
        contact.amcRenewalDate.trim(),
        contact.amcAnnualFee,
        contact.amcServiceTerms.trim(),
        contact.amcStatus.trim(),
        contact.amcNotes.trim(),
        contact.isDeleted,
        contact.deletedAt,
        contact.crmUniqueId.trim()
    ).joinToString("\u001F")

// Returns the reason the entries of a group must be kept apart, or null when
// they carry identical work and can be folded.
fun workMergeConflict(group: List<BusinessContactEntity>): String? {
    if (group.size <= 1) return null
    // Phone and lastContactedTimestamp are not fingerprinted, so entries that differ only in those
    // still match and can fold.
    val fingerprints = group.map(::workEntryFingerprint).distinct()
    val fingerprintsDiffer = fingerprints.size > 1

    // Blank values are dropped, so "Q1" beside an empty quotation number is not "two different
    // quotations". The fingerprints still differ, so that pair falls through to "different
    // details".
    fun distinctNonBlank(values: List<String>) =
        values.map(String::trim).filter(String::isNotBlank).distinct()

    val quotationNumbers = distinctNonBlank(group.map { it.quotationNumber })
    val dealTitles = distinctNonBlank(group.map { it.dealTitle })
    val deliveryDocketNumbers = distinctNonBlank(group.map { it.deliveryDocketNo })
    val stages = distinctNonBlank(group.map { it.leadStatus })

    return when {
        // Different named quotations, deals, deliveries or stages are reported first.
        quotationNumbers.size > 1 -> "two different quotations"
        dealTitles.size > 1 -> "two different deals"
        deliveryDocketNumbers.size > 1 -> "two different deliveries"
        stages.size > 1 -> "two different stages"
        // Any other difference in the fingerprinted fields.
        fingerprintsDiffer -> "different details"
        else -> null
    }
}

// Pure consolidation decision for all work entries sharing one phone.
internal fun decideWorkConsolidation(
    group: List<BusinessContactEntity>,
    normalizedPhone: String
): WorkConsolidation? {
    if (group.isEmpty()) return null
    // A lone entry that already has the normalized phone needs no action. A lone entry with
    // another phone passes the conflict check and becomes a Fold of itself with an empty delete
    // list.
    if (group.size <= 1 && group.all { it.phone == normalizedPhone }) return null

    workMergeConflict(group)?.let { return WorkConsolidation.KeepBoth(it) }

    // Picks the latest lastContactedTimestamp, breaking ties by the greater phone string. For
    // timestamps 100 and 200, the 200 entry is kept. The first() fallback is not reached, because
    // the group is non-empty here.
    val keeper = group.maxWithOrNull(
        compareBy<BusinessContactEntity> { it.lastContactedTimestamp }
            .thenBy { it.phone }
    ) ?: group.first()
    // Every entry whose phone string equals the keeper's is left out, so only the other phones are
    // listed for deletion.
    val toDelete = group
        .map { it.phone }
        .filterNot { it == keeper.phone }

    return WorkConsolidation.Fold(keeper, toDelete)
}
