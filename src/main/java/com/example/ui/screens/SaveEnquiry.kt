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
        val num = EnquiryEntity.generateEnquiryNumber()
        // The enquiry keeps the normalized number, not the savedPhone text as it was entered.
        val phone = PhoneNumberNormalizer.normalize(savedPhone)
        val enq = EnquiryEntity(
            enquiryNumber = num,
            clientPhone = phone,
            clientName = savedName,
            companyName = company,
            title = title,
            requirement = requirement,
            budgetValue = budget,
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
