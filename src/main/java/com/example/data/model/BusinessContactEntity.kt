/*
 * Holds one contact's record as it moves from lead through quotation, closed deal, delivery and
 * maintenance contract, plus soft-delete state. Each formatted ID property returns a stored
 * identifier when it already has the right form. Otherwise it builds one from a fixed stage prefix
 * and getStableSuffix, so the same field values always give the same ID.
 */
package com.example.data.model

/**
 * Because this is a data class, copy() keeps existing field values, so createdAt and
 * lastContactedTimestamp are only stamped with the current time when a record is built without
 * them.
 */
data class BusinessContactEntity(
    val phone: String,
    val name: String = "",
    val company: String = "",
    val role: String = "",
    val email: String = "",
    val isLead: Boolean = false,
    val isBusinessContact: Boolean = true,
    val leadStatus: String = "",
    val leadValue: Double = 0.0, // Expected revenue value
    val tags: String = "",
    val notes: String = "", // General contact notes
    val whatsappInboxCode: String = "",
    val lastContactedTimestamp: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis(),
    
    // --- RECORD-TO-CASH CRM WORKFLOW FIELDS ---
    val dealTitle: String = "",
    val quotationNumber: String = "",
    val quotationAmount: Double = 0.0,
    val quotationNotes: String = "",
    val quotationSentTimestamp: Long = 0L,
    
    val closedDealAmount: Double = 0.0,
    val advancePaidAmount: Double = 0.0,
    val dealClosedTimestamp: Long = 0L,
    
    val projectScope: String = "",
    val deliveryDeadline: String = "",
    val deliveryDocketNo: String = "",
    val deliveryNotes: String = "",
    val deliveredTimestamp: Long = 0L,
    val deliveryStatus: String = "",
    
    // AMC FIELDS
    val isAmcClient: Boolean = false,
    val amcStartDate: String = "",
    val amcRenewalDate: String = "",
    val amcAnnualFee: Double = 0.0,
    val amcServiceTerms: String = "",
    val amcStatus: String = "ACTIVE",
    val amcNotes: String = "",

    // --- RECYCLE BIN / SOFT DELETE FIELDS ---
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0L,
    
    // --- ID SYSTEM ---
    val crmUniqueId: String = ""     // Shared unique ID for the stage identifiers (e.g., LEAD-..., CLNT-...)
) {
    // Only crmUniqueId is checked, so a record whose ID carries another stage prefix, such as
    // CLNT-, still gets a generated LEAD- ID here.
    val formattedLeadId: String
        get() = if (crmUniqueId.startsWith("LEAD-")) crmUniqueId else "LEAD-2026-${getStableSuffix("LEAD")}"
        
    val formattedQuotationId: String
        get() = if (quotationNumber.isNotBlank() && quotationNumber.startsWith("QUOT-")) quotationNumber else "QUOT-2026-${getStableSuffix("QUOT")}"
        
    val formattedClientId: String
        get() = if (crmUniqueId.startsWith("CLNT-")) crmUniqueId else "CLNT-2026-${getStableSuffix("CLNT")}"
        
    // Unlike the other IDs, any non-blank docket number is returned whatever its prefix.
    val formattedDispatchId: String
        get() = if (deliveryDocketNo.isNotBlank()) deliveryDocketNo else "DISP-2026-${getStableSuffix("DISP")}"
        
    val formattedAmcId: String
        get() = if (crmUniqueId.startsWith("AMC-")) crmUniqueId else "AMC-2026-${getStableSuffix("AMC")}"

    val formattedDealId: String
        get() = if (crmUniqueId.startsWith("DEAL-")) crmUniqueId else "DEAL-2026-${getStableSuffix("DEAL")}"

    // Last four phone digits, or a four-digit hash of the record's identifying fields
    private fun getStableSuffix(prefix: String): String {
        val phoneDigits = phone.filter { it.isDigit() }
        // For example, "+1 555-123-4567" gives digits 15551234567 and suffix "4567". Contacts
        // sharing those last four digits share the suffix.
        return if (phoneDigits.length >= 4) {
            phoneDigits.takeLast(4)
        } else {
            // The prefix is part of the hash, so each stage gets its own suffix for the same
            // record. Trimming keeps stray spaces in name or company from changing it.
            val hashBase = "$prefix|$phoneDigits|$crmUniqueId|$quotationNumber|$deliveryDocketNo|${name.trim()}|${company.trim()}"
            val rawHash = hashBase.hashCode()
            // Clearing the sign bit keeps the remainder in 0..9999. A remainder of 123 is padded
            // to "0123".
            val positiveHash = rawHash and 0x7fffffff
            (positiveHash % 10000).toString().padStart(4, '0')
        }
    }
}
