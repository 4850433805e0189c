/*
 * Ranks CRM contacts into a call queue, combining each contact's stage with how many days they
 * have waited. candidates groups call logs by a normalised phone key, and buildCandidate scores
 * each contact against its own calls, dropping ineligible ones. The results are reduced to one per
 * key with beats, then sorted. Scores, labels and reason text all depend on which urgency constant
 * was chosen. labelFor and reasonFor match on those values, so every rung must stay a distinct
 * number.
 */
package com.example.util

import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.LeadStatusConstants

/**
 * Decides who in the CRM needs a conversation next.
 *
 * Every open contact is turned into a [NextToTalkCandidate], scored by how urgent their stage is plus
 * how long they have been waiting, and returned highest score first.
 */
object WorkNextToTalkEngine {

    /**
     * Used with integer division in daysSince, so partial days are floored.
     */
    private const val MILLIS_PER_DAY = 86_400_000L

    /** The ladder. Waiting credit is capped below the gap between rungs, so a higher rung always outranks a lower one. */
    private const val URGENCY_UNANSWERED_QUOTATION = 800_000
    /**
     * Rungs are 100,000 apart. labelFor and reasonFor match on these exact values, so two rungs
     * must never share one.
     */
    private const val URGENCY_QUOTATION = 700_000
    private const val URGENCY_HOT_LEAD = 600_000
    private const val URGENCY_SIGNED_DEAL = 400_000
    private const val URGENCY_PROPOSAL = 500_000
    private const val URGENCY_QUALIFIED = 300_000
    private const val URGENCY_NEW_ENQUIRY = 100_000
    private const val URGENCY_FOLLOW_UP = 200_000

    /** Once a person has waited this long, more waiting stops adding weight. */
    private const val MAX_WAITING_CREDIT = 90_000

    /**
     * Builds the ordered queue.
     *
     * Contacts without a phone number, ``deleted``, settled and AMC clients are excluded, and duplicate rows
     * for one person collapse to a single entry.
     */
    fun candidates(
        contacts: List<BusinessContactEntity>,
        callLogs: List<CallLogEntity>,
        nowMillis: Long = System.currentTimeMillis()
    ): List<NextToTalkCandidate> {
        // Returns before grouping the call logs, which would be wasted work with no contacts.
        if (contacts.isEmpty()) return emptyList()

        // Logs are matched to contacts by personKey, not the raw string, so differently formatted
        // copies of one number share their calls.
        val callsByKey = callLogs.groupBy { personKey(it.phone) }
        val built = contacts
            .mapNotNull { contact ->
                buildCandidate(contact, callsByKey[personKey(contact.phone)].orEmpty(), nowMillis)
            }

        // One row per person: two records for the same number must not both occupy the queue.
        val best = LinkedHashMap<String, NextToTalkCandidate>()
        // On an equal score and phone, beats is false, so the record seen first stays.
        for (candidate in built) {
            val key = personKey(candidate.phone)
            val kept = best[key]
            if (kept == null || beats(candidate, kept)) {
                best[key] = candidate
            }
        }
        // The phone tiebreak makes the order repeatable when scores are equal; the map's insertion
        // order does not survive the sort.
        return best.values
            .sortedWith(compareByDescending<NextToTalkCandidate> { it.score }.thenBy { it.phone })
    }

    private fun buildCandidate(
        contact: BusinessContactEntity,
        calls: List<CallLogEntity>,
        now: Long
    ): NextToTalkCandidate? {
        // The status check happens only after the cheap field checks have passed.
        if (contact.phone.isBlank()) return null
        if (contact.isDeleted) return null

        val status = LeadStatusConstants.normalizeLeadStatus(contact.leadStatus, contact.isLead)
        if (status in LeadStatusConstants.SETTLED) return null
        if (contact.isAmcClient) return null

        // With no calls, lastTouch is 0L and hasConversation is false, so the fallback to
        // lastContactedTimestamp is taken below.
        val lastTouch = calls.maxOfOrNull { it.timestamp } ?: 0L
        val hasConversation = calls.isNotEmpty()
        val quotationStamp = contact.quotationSentTimestamp
        // A zero or negative stamp means no quotation was sent.
        val hasQuotation = quotationStamp > 0L
        // Only a reached call at or after the quotation time counts as an answer. An outgoing call
        // lasting zero seconds leaves the quotation unanswered.
        val answeredAfterQuote = hasQuotation &&
            calls.any { it.timestamp >= quotationStamp && wasReached(it) }

        // A quotation outranks every lead status; an unanswered one outranks an answered one.
        val urgencyBase = when {
            // The answered check comes first. Any quotation that falls through to the next branch
            // is unanswered.
            hasQuotation && answeredAfterQuote -> URGENCY_QUOTATION
            hasQuotation -> URGENCY_UNANSWERED_QUOTATION
            status == "HOT" -> URGENCY_HOT_LEAD
            status == "PROPOSAL" -> URGENCY_PROPOSAL
            status == "DEAL_CONTRACT" -> URGENCY_SIGNED_DEAL
            status == "QUALIFIED" -> URGENCY_QUALIFIED
            status == "NEW" -> URGENCY_NEW_ENQUIRY
            else -> URGENCY_FOLLOW_UP
        }

        // How long this person has waited: since the quotation when it is unanswered, otherwise since the
        // last logged call, or since the contact's last-contacted timestamp when there is no call log.
        val totalWait = when {
            // Compared by value: only the unanswered-quotation rung measures waiting from the
            // quotation stamp.
            urgencyBase == URGENCY_UNANSWERED_QUOTATION -> daysSince(quotationStamp, now)
            hasConversation -> daysSince(lastTouch, now)
            else -> daysSince(contact.lastContactedTimestamp, now)
        }
        // Example: a HOT lead at 100,000 days scores 600,000 + 90,000 = 690,000, still below an
        // answered quotation's 700,000.
        val waitCredit = minOf(totalWait, MAX_WAITING_CREDIT.toLong())
        // Example: a quotation unanswered for 12 days scores 800,000 + 12 = 800,012.
        val score = urgencyBase + waitCredit.toInt()

        // Days since the last logged call; zero when there is no call log.
        val waitingDays = if (hasConversation) {
            // Unlike totalWait, this value ignores the quotation stamp and lastContactedTimestamp.
            daysSince(lastTouch, now).toInt()
        } else {
            0
        }

        // Fields are trimmed here, so the phone that beats and the final sort compare is the
        // trimmed one.
        return NextToTalkCandidate(
            phone = contact.phone.trim(),
            name = contact.name.trim(),
            company = contact.company.trim(),
            reason = reasonFor(
                urgency = urgencyBase,
                contact = contact,
                hasConversation = hasConversation,
                waitingDays = totalWait,
                quotationAgeDays = daysSince(quotationStamp, now)
            ),
            daysSinceLastContact = waitingDays,
            stageLabel = labelFor(urgencyBase),
            quotationNumber = contact.quotationNumber.trim(),
            quotationAmount = contact.quotationAmount,
            leadStatus = if (status.isEmpty()) contact.leadStatus.trim() else status,
            lastContactedMillis = if (hasConversation) lastTouch else contact.lastContactedTimestamp,
            score = score
        )
    }

    /** Get the appropriate status label to display on the card */
    private fun labelFor(urgency: Int): String = when (urgency) {
        // Both quotation rungs share one label, so the card cannot show whether a reply came.
        URGENCY_UNANSWERED_QUOTATION, URGENCY_QUOTATION -> "Quotation sent"
        URGENCY_HOT_LEAD -> "Hot lead"
        URGENCY_SIGNED_DEAL -> "Contract signed"
        URGENCY_PROPOSAL -> "Proposal"
        URGENCY_QUALIFIED -> "Qualified"
        URGENCY_NEW_ENQUIRY -> "New enquiry"
        else -> "Follow up"
    }

    /** One sentence explaining why this person is in the queue. */
    private fun reasonFor(
        urgency: Int,
        contact: BusinessContactEntity,
        hasConversation: Boolean,
        waitingDays: Long,
        quotationAgeDays: Long
    ): String {
        // The leading space lets the phrase be spliced straight after a noun, or vanish when the
        // company is blank.
        val about = if (contact.company.isNotBlank()) " about ${contact.company.trim()}" else ""
        return when (urgency) {
            // Uses the quotation age rather than waitingDays, although for this rung the two
            // values are equal.
            URGENCY_UNANSWERED_QUOTATION ->
                "The quotation went out ${ago(quotationAgeDays)} and there has been no reply yet."
            URGENCY_QUOTATION -> if (hasConversation) {
                "You spoke ${ago(waitingDays)} about the quotation and nothing has come of it yet."
            } else {
                "The quotation went out ${ago(quotationAgeDays)} and there has been no reply yet."
            }
            URGENCY_HOT_LEAD -> if (hasConversation) {
                "They were keen when you last spoke, and it has been ${since(waitingDays)} since you heard from them."
            } else {
                "They came to you keen, and you have not called them back yet."
            }
            URGENCY_PROPOSAL -> if (hasConversation) {
                "You sent the proposal$about and it has been ${since(waitingDays)} since you last spoke."
            } else {
                "The proposal is ready$about, and you have not talked it through yet."
            }
            // The only rung whose text ignores call history.
            URGENCY_SIGNED_DEAL ->
                "The deal is signed$about and the delivery promise is still open."
            URGENCY_QUALIFIED -> if (hasConversation) {
                "They looked like a real fit, and it has been ${since(waitingDays)} since you last spoke."
            } else {
                "They looked like a real fit, and you have not called them yet."
            }
            URGENCY_NEW_ENQUIRY -> if (hasConversation) {
                "They reached out$about, and it has been ${since(waitingDays)} since you last spoke."
            } else {
                "They reached out$about, and you have not called them yet."
            }
            else -> if (hasConversation) {
                "You spoke ${ago(waitingDays)} and nothing has come of it yet."
            } else {
                "They are on your list, and you have not called them yet."
            }
        }
    }

    // Expressed as "since X" — used in reason text.
    private fun since(days: Long): String = when {
        // Example: 20 days gives 20 / 7 = 2, "two weeks"; 200 days gives 200 / 30 = 6, "six
        // months".
        days <= 0 -> "today"
        days == 1L -> "a day"
        days < 7 -> "${spell(days)} days"
        days < 14 -> "a week"
        days < 30 -> "${spell(days / 7)} weeks"
        days < 60 -> "a month"
        // At most 364 / 30 = 12, so spell always receives a count it can write as a word.
        days < 365 -> "${spell(days / 30)} months"
        else -> "over a year"
    }

    // Expressed as "X ago" — used in reason text.
    private fun ago(days: Long): String = when {
        // Mirrors since with the same thresholds, but its wording reads as a past point in time.
        days <= 0 -> "today"
        days == 1L -> "yesterday"
        days < 7 -> "${spell(days)} days ago"
        days < 14 -> "last week"
        days < 30 -> "${spell(days / 7)} weeks ago"
        // Days 30 to 59 read as "last month"; from 60, integer division gives "two months ago" and
        // up.
        days < 60 -> "last month"
        days < 365 -> "${spell(days / 30)} months ago"
        else -> "more than a year ago"
    }

    /**
     * The branches of since and ago only pass counts from two to twelve. The numeral fallback
     * covers any other caller.
     */
    private fun spell(count: Long): String = when (count) {
        1L -> "one"; 2L -> "two"; 3L -> "three"; 4L -> "four"; 5L -> "five"; 6L -> "six"
        7L -> "seven"; 8L -> "eight"; 9L -> "nine"; 10L -> "ten"; 11L -> "eleven"; 12L -> "twelve"
        else -> count.toString()
    }

    /** A call counts as reaching them when it was incoming or lasted any time at all. */
    private fun wasReached(call: CallLogEntity): Boolean =
        call.callType == CallType.INCOMING || call.durationSeconds > 0

    /**
     * Identity used to collapse duplicate records. Numbers are compared by their last ten digits rather
     * than the raw string; a value without any digits is compared as trimmed lowercase text.
     */
    private fun personKey(phone: String): String {
        // Example: "+1 (555) 010-0199" yields the digits 15550100199. That is eleven digits, so
        // the key is 5550100199.
        val digits = phone.filter { it.isDigit() }
        // Without digits, entries that differ only in case or surrounding spaces still collapse
        // together.
        if (digits.isEmpty()) return phone.trim().lowercase()
        // Numbers of ten digits or fewer are kept whole, so a short local number only matches the
        // same short number.
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    private fun daysSince(timestamp: Long, now: Long): Long {
        // A missing stamp counts as no wait at all rather than decades since the epoch.
        if (timestamp <= 0L) return 0L
        val elapsed = now - timestamp
        // Timestamps in the future also yield zero, keeping wait credit non-negative.
        if (elapsed <= 0L) return 0L
        // Example: 36 hours is 129,600,000 ms, and dividing by 86,400,000 gives 1.
        return elapsed / MILLIS_PER_DAY
    }

    /** Higher score wins; on equal scores the lexically smaller phone wins. */
    private fun beats(candidate: NextToTalkCandidate, kept: NextToTalkCandidate): Boolean =
        candidate.score > kept.score ||
            (candidate.score == kept.score && candidate.phone < kept.phone)
}
