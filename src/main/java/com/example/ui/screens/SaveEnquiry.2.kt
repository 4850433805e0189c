/*
 * Builds an enquiry record from form input, inserts it through the enquiry DAO, then logs an audit
 * event and pushes the same record to cloud sync, in that order. Any exception from these steps is
 * caught and logged, so callers get no failure signal.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.EnquiryEntity
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.CloudBusinessCrmManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

suspend fun saveEnquiry(
    enqPhone: String,
    enqName: String,
    company: String,
    title: String,
    requirement: String,
    budget: Double,
    db: WhoCallerDatabase,
    context: Context
) {
    try {
        val normalized = PhoneNumberNormalizer.normalize(enqPhone)
        // The phone falls back to the raw input when normalization returns a blank string. Text
        // fields are trimmed, and status and source are fixed for every new enquiry.
        val enqEntity = EnquiryEntity(
            enquiryNumber = EnquiryEntity.generateEnquiryNumber(),
            phone = normalized.ifBlank { enqPhone },
            customerName = enqName.trim(),
            companyName = company.trim(),
            title = title.trim(),
            requirement = requirement.trim(),
            budgetRange = budget,
            status = "NEW",
            source = "DIRECT",
            createdAt = System.currentTimeMillis()
        )
        // The insert runs first, so audit and sync only happen for a stored record; if it throws,
        // both are skipped.
        db.enquiryDao().insertEnquiry(enqEntity)

        // Audit Trail
        ActionAuditTrailManager.logEvent(
            context = context,
            actionType = AuditActionType.ENQUIRY_CREATE,
            targetType = "ENQUIRY",
            targetId = enqEntity.enquiryNumber,
            description = "Created enquiry ${enqEntity.enquiryNumber} (${enqEntity.title}) from Contacts Book",
            phone = enqEntity.phone
        )

        // Cloud sync
        CloudBusinessCrmManager.syncEnquiryToCloud(context, enqEntity)
    } catch (e: Exception) {
        SafeLog.e("ContactsScreen", "Failed to save enquiry", e)
    }
}
