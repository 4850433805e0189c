/*
 * Stores a radar opportunity as a new enquiry in the local database, with a fixed quoted amount,
 * NEW status and MARKETPLACE source. Errors from the database, normalizer or insert are only
 * logged, so the caller continues either way.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.EnquiryEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.CoroutineScope

internal suspend fun insertRadarEnquiry(context: Context, opp: MarketplaceRequestItem, scope: CoroutineScope) {
    try {
        val db = WhoCallerDatabase.getDatabase(context, scope)
        val normalizedPhone = PhoneNumberNormalizer.normalize(opp.requesterPhone)
        val newEnquiry = EnquiryEntity(
            enquiryNumber = EnquiryEntity.generateEnquiryNumber(db.enquiryDao().getAllEnquiryNumbers()),
            phone = normalizedPhone.ifBlank { opp.requesterPhone },
            name = opp.requesterName,
            company = "Marketplace Client",
            title = opp.serviceQuery,
            requirement = "Marketplace Radar Request: ${opp.serviceQuery} (${opp.distanceKm} km away)",
            quotationAmount = 2500.0,
            status = "NEW",
            source = "MARKETPLACE"
        )
        // A failing insert jumps to the catch below, and the enquiry is not stored.
        db.enquiryDao().insertEnquiry(newEnquiry)
    } catch (e: Exception) {
        SafeLog.w("MarketplaceScreen", "Something in this part did not work", e)
    }
}
