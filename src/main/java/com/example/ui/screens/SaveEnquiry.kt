/*
 * Creates an enquiry for a caller with a newly generated enquiry number and the current time,
 * stores it locally, then sends it to the cloud CRM.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.EnquiryEntity
import com.example.util.CloudBusinessCrmManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType

suspend fun saveEnquiry(
    scope: CoroutineScope,
    context: Context,
    savedPhone: String,
    savedName: String,
    company: String,
    title: String,
    requirement: String,
    budget: Double
) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        val num = EnquiryEntity.generateEnquiryNumber(db.enquiryDao().getAllEnquiryNumbers())
        // The enquiry keeps the normalized number, not the savedPhone text as it was entered.
        val phone = PhoneNumberNormalizer.normalize(savedPhone)
        val enq = EnquiryEntity(
            enquiryNumber = num,
            phone = phone,
            name = savedName,
            company = company,
            title = title,
            requirement = requirement,
            budget = budget,
            createdAt = System.currentTimeMillis()
        )
        db.enquiryDao().insertEnquiry(enq)
        // Runs only after the local insert returns. If either step throws, the error is logged and
        // not rethrown.
        CloudBusinessCrmManager.syncEnquiryToCloud(context, enq)
    } catch (e: Exception) {
        SafeLog.e("CallsScreen", "Failed to save enquiry", e)
    }
}

/*
 * Builds an enquiry record from form input, inserts it through the enquiry DAO, then logs an audit
 * event and pushes the same record to cloud sync, in that order. Any exception from these steps is
 * caught and logged, so callers get no failure signal.
 */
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
            enquiryNumber = EnquiryEntity.generateEnquiryNumber(db.enquiryDao().getAllEnquiryNumbers()),
            phone = normalized.ifBlank { enqPhone },
            name = enqName.trim(),
            company = company.trim(),
            title = title.trim(),
            requirement = requirement.trim(),
            budget = budget,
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
            action = AuditActionType.ENQUIRY_CREATE,
            entityType = "ENQUIRY",
            entityId = enqEntity.enquiryNumber,
            details = "Created enquiry ${enqEntity.enquiryNumber} (${enqEntity.title}) from Contacts Book",
            userPhone = enqEntity.phone
        )

        // Cloud sync
        CloudBusinessCrmManager.syncEnquiryToCloud(context, enqEntity)
    } catch (e: Exception) {
        SafeLog.e("ContactsScreen", "Failed to save enquiry", e)
    }
}
