/*
 * Builds one enquiry record from a marketplace request and inserts it into the local database. Any
 * exception from opening the database, normalizing the phone or inserting is caught and logged, so
 * the caller never sees a failure and gets nothing back.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.EnquiryEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope

internal suspend fun insertMarketplaceEnquiry(context: Context, req: MarketplaceRequestItem, scope: CoroutineScope) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        val normalizedPhone = PhoneNumberNormalizer.normalize(req.requesterPhone)
        val enquiry = EnquiryEntity(
            enquiryNumber = EnquiryEntity.generateEnquiryNumber(db.enquiryDao().getAllEnquiryNumbers()),
            phone = normalizedPhone.ifBlank { req.requesterPhone },
            name = req.requesterName,
            company = "Marketplace Client",
            title = req.serviceQuery,
            requirement = "Marketplace 5 km Radar Request: ${req.serviceQuery} (${req.distanceKm} km away)",
            quotationAmount = 2500.0,
            status = "NEW",
            source = "MARKETPLACE"
        )
        db.enquiryDao().insertEnquiry(enquiry)
    } catch (e: Exception) {
        SafeLog.w("MarketplaceScreen", "Something in this part did not work", e)
    }
}
