/*
 * Turns an enquiry into an active pipeline lead. It finds a contact with the same normalized
 * phone, or builds a new one, and merges the enquiry's details into it. It then saves that
 * contact, marks the enquiry converted and writes an audit entry. The contact is saved before the
 * enquiry's status changes.
 */
package com.example.ui.screens

import com.example.util.CloudBusinessCrmManager

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.PhoneNumberNormalizer

import kotlinx.coroutines.CoroutineScope

suspend fun convertEnquiryToLead(
    enq: EnquiryEntity,
    contactMap: Map<String, BusinessContactEntity>,
    deduplicatedBusinessContacts: List<BusinessContactEntity>,
    db: WhoCallerDatabase,
    context: Context,
    scope: CoroutineScope
) {
    val normalized = PhoneNumberNormalizer.normalize(enq.phone)
    // Reuse an existing contact with the same normalized number before creating a new one
    val existing = contactMap[normalized] ?: deduplicatedBusinessContacts.find {
        PhoneNumberNormalizer.normalize(it.phone) == normalized
    }
    
    var targetLead = existing ?: BusinessContactEntity(
        phone = normalized,
        name = enq.name.trim(),
        company = enq.company.trim(),
        isBusinessContact = true,
        isLead = true
    )
    // This copy applies to both reused and new contacts. The stage resets to "NEW", the creation
    // time becomes now and the soft-delete fields are cleared. A budget of 0 or less keeps the
    // existing lead value, and a blank name or company falls back to the enquiry's.
    targetLead = targetLead.copy(
        phone = normalized,
        isBusinessContact = true,
        isLead = true,
        leadStatus = "NEW",
        leadValue = if (enq.budget > 0.0) enq.budget else targetLead.leadValue,
        createdAt = System.currentTimeMillis(),
        name = (if (targetLead.name.isBlank()) enq.name else targetLead.name).trim(),
        company = (if (targetLead.company.isBlank()) enq.company else targetLead.company).trim(),
        isDeleted = false,
        deletedAt = 0L
    )
    CloudBusinessCrmManager.saveContact(context, targetLead)
    
    db.enquiryDao().updateStatus(enq.id, "CONVERTED_LEAD")
    ActionAuditTrailManager.logEvent(
        context = context,
        action = AuditActionType.ENQUIRY_CONVERT_LEAD,
        entityType = "ENQUIRY",
        entityId = enq.enquiryNumber,
        details = "Converted enquiry ${enq.enquiryNumber} (${enq.title}) to active Lead",
        userPhone = normalized
    )
}
