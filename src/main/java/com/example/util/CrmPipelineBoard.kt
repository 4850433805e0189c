/*
 * Groups and labels pipeline-board cards without holding any state. Phone numbers are reduced to
 * canonical keys through ContactKeyRules, and those keys, record ids or content keys become
 * prefixed identity strings. oneCardPerIdentity and oneCardPerPerson collapse lists to one card
 * per identity in first-seen order, and keepBetter chooses survivors by canonical number and by
 * stage rank from LeadStatusConstants. The remaining functions map raw stages to the stage sets
 * and build card ids, phone labels and fee labels for display.
 */
package com.example.util

import com.example.data.model.ContactKeyRules
import com.example.data.model.LeadStatusConstants

/**
 * Pure read-model logic for the Crm Book pipeline board: display grouping and formatting.
 */
object CrmPipelineBoard {

    /** The canonical key of a phone number. Null/blank = no number added. */
    fun canonicalNumber(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        // Null and whitespace-only input return an empty string without calling ContactKeyRules,
        // and callers treat that empty string as no number.
        if (trimmed.isEmpty()) return ""
        return ContactKeyRules.canonicalKey(trimmed)
    }

    /** True only when the trimmed input is already in canonical form. */
    fun isCanonicalNumber(raw: String?): Boolean {
        val trimmed = raw?.trim().orEmpty()
        // Compares the canonical key with the trimmed input itself, so a number that
        // canonicalisation would change still counts as non-canonical.
        return trimmed.isNotEmpty() && canonicalNumber(trimmed) == trimmed
    }

    /**
     * Stable identity for a card: the canonical phone if there is one, otherwise the
     * record id, otherwise the position in the list.
     */
    fun identityKey(number: String?, fallbackId: String?, index: Int): String =
        identityKey(number, fallbackId, index, null)

    /**
     * Identity for explicit EN enquiry cards. Both the EN id and person identity stay in
     * the key, so repeated copies of the identical enquiry collapse to one card.
     */
    fun enquiryIdentity(enquiryNumber: String?, phone: String?, title: String?, fallbackId: String): String {
        val enNumber = enquiryNumber?.trim().orEmpty()
        // Without an EN number the key is built from the record id alone, so such a card merges
        // only with cards that have the same id.
        if (enNumber.isEmpty()) return "enq:$fallbackId"
        val normalizedPhone = canonicalNumber(phone)
        val normalizedTitle = title?.trim().orEmpty()
        // A missing phone or title leaves an empty segment. For example, EN1 with no phone and the
        // title Quote gives enq:EN1::Quote.
        return "enq:$enNumber:$normalizedPhone:$normalizedTitle"
    }

    /** Keeps the first card per identity. */
    fun <T> oneCardPerIdentity(cards: List<T>, identity: (T) -> String): List<T> {
        val representatives = LinkedHashMap<String, T>()
        cards.forEach { card ->
            val key = identity(card)
            // The first card seen for a key stays and later duplicates are dropped, and
            // LinkedHashMap keeps first-appearance order.
            if (!representatives.containsKey(key)) {
                representatives[key] = card
            }
        }
        return representatives.values.toList()
    }

    /**
     * A real phone number is the caller's permanent identity; then the record id, then a
     * content key. Caller-choosable display names are never keys: "Deal", "Client", or
     * "Quotation" may collide between different phone numbers.
     */
    fun identityKey(number: String?, fallbackId: String?, index: Int, contentKey: String?): String {
        val canonical = canonicalNumber(number)
        // The num: and rec: prefixes keep a phone key from matching a record id with the same
        // text.
        if (canonical.isNotEmpty()) return "num:$canonical"
        val id = fallbackId?.trim().orEmpty()
        if (id.isNotEmpty()) return "rec:$id"
        val content = contentKey?.trim().orEmpty()
        // Example: a null number, a blank id and blank content at index 3 give rec:index:3, so
        // such a card matches only another card at the same position.
        return if (content.isNotEmpty()) "rec:content:$content" else "rec:index:$index"
    }

    /** One card per person; among cards of the same identity, [keepBetter] picks the survivor. */
    fun <T> oneCardPerPerson(
        cards: List<T>,
        number: (T) -> String?,
        fallbackId: (T) -> String?,
        stage: (T) -> String?,
        isLead: (T) -> Boolean,
    ): List<T> {
        val representatives = LinkedHashMap<String, T>()
        cards.forEachIndexed { index, card ->
            val key = identityKey(number(card), fallbackId(card), index)
            val existing = representatives[key]
            // The winning card takes over the first card's map slot, so output order follows first
            // appearance even when a later card wins.
            representatives[key] = if (existing != null) {
                keepBetter(existing, card, number, stage, isLead)
            } else {
                card
            }
        }
        return representatives.values.toList()
    }

    /**
     * Prefers the card with a canonical number; when both or neither have one, the
     * candidate wins only with a strictly higher stage rank.
     */
    private fun <T> keepBetter(
        current: T,
        candidate: T,
        number: (T) -> String?,
        stage: (T) -> String?,
        isLead: (T) -> Boolean,
    ): T {
        val currentCanonical = isCanonicalNumber(number(current))
        val candidateCanonical = isCanonicalNumber(number(candidate))
        if (currentCanonical != candidateCanonical) {
            // A canonical number beats a non-canonical one regardless of stage.
            return if (candidateCanonical) candidate else current
        }
        val currentRank = stageRank(displayStage(stage(current), isLead(current)))
        val candidateRank = stageRank(displayStage(stage(candidate), isLead(candidate)))
        // A tie keeps current, so among equal cards the earlier one in the list survives. An
        // unknown stage ranks -1, below every known stage.
        return if (candidateRank > currentRank) candidate else current
    }

    fun displayStage(raw: String?, isLead: Boolean): String =
        LeadStatusConstants.normalizeLeadStatus(raw, isLead)

    /** True when [target] is the card's displayed stage. */
    fun isStageSelected(raw: String?, isLead: Boolean, target: String): Boolean =
        displayStage(raw, isLead) == target

    /**
     * Where this stage sits in the pipeline's order, or -1 if it isn't a known stage.
     */
    fun stageRank(stage: String?): Int {
        val normalized = stage?.trim()?.uppercase().orEmpty()
        // Matching ignores case and surrounding whitespace, so " hot " ranks the same as HOT.
        return LeadStatusConstants.ALL.indexOf(normalized).takeIf { it >= 0 } ?: -1
    }

    /** True when this card's displayed stage is one of [stages]. */
    fun belongsToStage(raw: String?, isLead: Boolean, stages: Set<String>): Boolean =
        displayStage(raw, isLead) in stages

    const val FEE_TO_BE_AGREED = "Fee to be agreed"
    const val MIN_TOUCH_TARGET_DP = 48
    const val NO_NUMBER_LABEL = "No number added yet"

    val LEAD_STAGES: Set<String> = setOf(
        "NEW",
        "CONTACTED",
        "QUALIFIED",
        "PROPOSAL",
    )
    val QUOTATION_STAGES: Set<String> = setOf(
        "QUOTATION_SENT",
        "HOT",
    )
    val DEAL_STAGES: Set<String> = setOf(
        "DEAL_CONTRACT",
        "DEAL_CLOSED",
    )
    val CLIENT_STAGES: Set<String> = setOf(
        "ONGOING_CLIENT",
        "CURRENT_CLIENT",
    )
    val DELIVERY_STAGES: Set<String> = setOf("DELIVERED")
    val AMC_STAGES: Set<String> = setOf("AMC_CLIENT")

    /**
     * The number shown on a card body. Blank (or whitespace-only) inputs become the explicit
     * "No number added yet" label; otherwise [formatted] is shown, falling back to [raw].
     */
    fun phoneLabel(raw: String?, formatted: String): String {
        // A blank raw number shows the label even when formatted text exists. For example, raw 123
        // with a blank formatted value shows 123.
        if (raw.isNullOrBlank()) return NO_NUMBER_LABEL
        val display = formatted.trim()
        return display.ifEmpty { raw.trim() }
    }

    /**
     * Keeps [savedId] when it already starts with "[prefix]-"; otherwise builds
     * "[prefix]-2026-" plus the last four digits of the number, the last four letters or
     * digits of [name], a hash of [name], or "0000".
     */
    fun stableCardId(prefix: String, number: String?, savedId: String?, name: String?): String {
        val existing = savedId?.trim().orEmpty()
        // A saved id with a different prefix is discarded and a new id is built.
        if (existing.isNotEmpty() && existing.startsWith("$prefix-")) {
            return existing
        }
        val digits = canonicalNumber(number)
        val suffix = when {
            // Example: prefix CRM and a canonical key ending in 3210 give CRM-2026-3210. With no
            // number, the name north wing filters to NORTHWING and gives CRM-2026-WING.
            digits.length >= 4 -> digits.takeLast(4)
            !name.isNullOrBlank() -> {
                val letterSuffix = name.uppercase()
                    .filter { it.isLetterOrDigit() }
                    .takeLast(4)
                // Names with fewer than four letters or digits, such as ab c giving ABC, fall back
                // to the hash suffix.
                if (letterSuffix.length >= 4) letterSuffix else stableHash(name)
            }
            else -> "0000"
        }
        return "$prefix-2026-$suffix"
    }

    /**
     * A 4-hex-digit suffix that is stable across JVM restarts, taken from the low 16 bits
     * of String.hashCode().
     */
    private fun stableHash(text: String): String =
        (text.hashCode() and 0xFFFF).toString(16).uppercase().padStart(4, '0')

    /**
     * User-facing fee: a non-positive value means the fee is not agreed yet, which reads
     * as "Fee to be agreed".
     */
    fun feeLabel(recordedFee: Double, currencySymbol: String = "₹"): String {
        return if (hasAgreedFee(recordedFee)) {
            "$currencySymbol${recordedFee.toInt()}"
        } else {
            FEE_TO_BE_AGREED
        }
    }

    /** The fee itself for numeric uses; 0 when not agreed. */
    fun agreedFee(recordedFee: Double): Double = if (recordedFee > 0) recordedFee else 0.0

    /**
     * NaN and negative values compare false, so they count as not agreed. feeLabel and agreedFee
     * use the same positive test.
     */
    fun hasAgreedFee(recordedFee: Double): Boolean = recordedFee > 0
}
