/*
 * Decides how an incoming Business Contact is combined with the stored one before saving. merge
 * first asks isEditOfSameRecord whether the two share a createdAt; if they do, or if nothing is
 * stored, the incoming record is returned untouched. Otherwise it builds a copy of incoming in
 * which each listed field is picked by the keepIfSet overload for its type, while phone and name
 * get their own rules. The object holds no state, so each call depends only on its two arguments.
 */
package com.example.data.model

/**
 * Pure, side-effect-free merge rule for saving a Business Contact.
 *
 * An edit of the stored record itself (same createdAt) replaces it as-is. A
 * separately created record for the same contact is merged field by field so
 * that stored values are never replaced with empty ones: see [merge].
 */
object BusinessContactMerge {

    /**
     * True when there is no stored record, or when [incoming] is an edit of
     * the record [current] represents (same createdAt). False when
     * [incoming] was created separately.
     */
    fun isEditOfSameRecord(current: BusinessContactEntity?, incoming: BusinessContactEntity): Boolean {
        // With no stored record there is nothing to preserve, so merge passes incoming through
        // whole.
        if (current == null) return true // brand-new record
        // createdAt alone decides identity: any two records with equal createdAt count as an edit,
        // even if every other field differs.
        return current.createdAt == incoming.createdAt
    }

    /**
     * True when [value] is blank or just a phone number masquerading as a
     * contact name (digits, '+', '-' and spaces only) rather than a real name.
     */
    private fun isJustTheNumber(value: String): Boolean =
        value.trim().all { it.isDigit() || it == '+' || it == '-' || it == ' ' }

    /** Keep the stored value whenever the incoming value would erase it. */
    private fun keepIfSet(current: String, incoming: String): String =
        if (incoming.isBlank() && current.isNotBlank()) current else incoming

    /** Keep the stored value whenever the incoming value is zero or negative. */
    private fun keepIfSet(current: Double, incoming: Double): Double =
        if (incoming <= 0.0 && current > 0.0) current else incoming

    /** Keep a stored `true` flag when the incoming value is `false`. */
    private fun keepIfSet(current: Boolean, incoming: Boolean): Boolean =
        if (!incoming && current) current else incoming

    /**
     * Returns [incoming] unchanged when there is no stored record or it is an
     * edit of the same record. Otherwise a field-preserving merge: any field
     * where [incoming] is empty (zero or less for Doubles) *and* [current] has
     * a real value keeps [current]; any field where [incoming] has a real value
     * wins. createdAt keeps the earlier time; lastContactedTimestamp keeps
     * whichever is newer.
     */
    fun merge(current: BusinessContactEntity?, incoming: BusinessContactEntity): BusinessContactEntity {
        // The explicit null check also smart-casts current to non-null for the copy below; the
        // call to isEditOfSameRecord alone would not let the compiler see that.
        if (current == null || isEditOfSameRecord(current, incoming)) return incoming
        // Fields not named here keep incoming's values. Worked example: stored company "Acme",
        // leadValue 500.0 and isLead true, with incoming company "", leadValue 0.0 and isLead
        // false, give company "Acme", leadValue 500.0 and isLead true. So a separately created
        // record can never clear a text field, zero a positive amount or turn a true flag back to
        // false.
        return incoming.copy(
            phone = if (incoming.phone.isBlank()) current.phone else incoming.phone,
            name = when {
                // isJustTheNumber also returns true for an empty or blank name, so a blank
                // incoming name falls back as well. Example: incoming "98 765-43" with stored
                // "Jane" gives "Jane"; if the stored name is blank, the incoming value is kept
                // even when it is only digits.
                isJustTheNumber(incoming.name) && current.name.isNotBlank() -> current.name
                else -> incoming.name
            },
            company = keepIfSet(current.company, incoming.company),
            role = keepIfSet(current.role, incoming.role),
            email = keepIfSet(current.email, incoming.email),
            isLead = keepIfSet(current.isLead, incoming.isLead),
            leadStatus = keepIfSet(current.leadStatus, incoming.leadStatus),
            leadValue = keepIfSet(current.leadValue, incoming.leadValue),
            tags = keepIfSet(current.tags, incoming.tags),
            notes = keepIfSet(current.notes, incoming.notes),
            whatsappInboxCode = keepIfSet(current.whatsappInboxCode, incoming.whatsappInboxCode),
            lastContactedTimestamp = maxOf(current.lastContactedTimestamp, incoming.lastContactedTimestamp),
            createdAt = minOf(current.createdAt, incoming.createdAt),
            quotationSentTimestamp = maxOf(current.quotationSentTimestamp, incoming.quotationSentTimestamp),
            dealClosedTimestamp = maxOf(current.dealClosedTimestamp, incoming.dealClosedTimestamp),
            deliveredTimestamp = maxOf(current.deliveredTimestamp, incoming.deliveredTimestamp),
            dealTitle = keepIfSet(current.dealTitle, incoming.dealTitle),
            quotationNumber = keepIfSet(current.quotationNumber, incoming.quotationNumber),
            quotationAmount = keepIfSet(current.quotationAmount, incoming.quotationAmount),
            quotationNotes = keepIfSet(current.quotationNotes, incoming.quotationNotes),
            closedDealAmount = keepIfSet(current.closedDealAmount, incoming.closedDealAmount),
            advancePaidAmount = keepIfSet(current.advancePaidAmount, incoming.advancePaidAmount),
            projectScope = keepIfSet(current.projectScope, incoming.projectScope),
            deliveryDeadline = keepIfSet(current.deliveryDeadline, incoming.deliveryDeadline),
            deliveryDocketNo = keepIfSet(current.deliveryDocketNo, incoming.deliveryDocketNo),
            deliveryNotes = keepIfSet(current.deliveryNotes, incoming.deliveryNotes),
            deliveryStatus = keepIfSet(current.deliveryStatus, incoming.deliveryStatus),
            isAmcClient = keepIfSet(current.isAmcClient, incoming.isAmcClient),
            amcStartDate = keepIfSet(current.amcStartDate, incoming.amcStartDate),
            amcRenewalDate = keepIfSet(current.amcRenewalDate, incoming.amcRenewalDate),
            amcAnnualFee = keepIfSet(current.amcAnnualFee, incoming.amcAnnualFee),
            amcServiceTerms = keepIfSet(current.amcServiceTerms, incoming.amcServiceTerms),
            // A record that is no AMC client carries only the default "ACTIVE", which must not
            // replace a stored status such as "CANCELLED" or "DUE_FOR_RENEWAL".
            amcStatus = if (!incoming.isAmcClient && incoming.amcStatus == "ACTIVE") current.amcStatus else keepIfSet(current.amcStatus, incoming.amcStatus),
            amcNotes = keepIfSet(current.amcNotes, incoming.amcNotes),
            crmUniqueId = keepIfSet(current.crmUniqueId, incoming.crmUniqueId)
        )
    }
}
