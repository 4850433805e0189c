/*
 * Normalizes spam-call labels into a fixed set of category ids, each with a display name, a weight
 * and a fraud flag. Lookups by id go through one map after trimming and lowercasing, and unknown
 * or null ids yield null, 0f or false. Free-text labels are split into words and checked against
 * an ordered rule list, where the earliest matching rule wins. idFor tries the stable id first and
 * uses the text only when that id is null or unknown.
 */
package com.example.util

object SpamCategoryTaxonomy {
    data class Entry(
        val id: String,
        val displayName: String,
        val weight: Float,
        val isFraud: Boolean,
    )

    /**
     * Weights run from 0.98 for fraud down to 0.01, and every entry with isFraud true weighs at
     * least 0.88.
     */
    private val ENTRIES = listOf(
        Entry("scam", "Scam", 0.98f, true),
        Entry("financial_fraud", "Financial Fraud", 0.98f, true),
        Entry("otp_fraud", "One-Time Password Fraud", 0.95f, true),
        Entry("phishing", "Phishing", 0.95f, true),
        Entry("medicare_fraud", "Medicare Fraud", 0.95f, true),
        Entry("job_scam", "Job Offer Scam", 0.92f, true),
        Entry("immigration_scam", "Immigration Scam", 0.92f, true),
        Entry("delivery_scam", "Delivery Scam", 0.90f, true),
        Entry("loan_scam", "Loan Offer Scam", 0.90f, true),
        Entry("insurance_scam", "Insurance or Warranty Scam", 0.88f, true),
        Entry("robocall", "Robocall", 0.85f, false),
        Entry("telemarketer", "Telemarketer", 0.75f, false),
        Entry("spam", "Spam", 0.75f, false),
        Entry("debt_collector", "Debt Collector", 0.70f, false),
        Entry("marketing", "Marketing", 0.65f, false),
        Entry("survey", "Survey", 0.60f, false),
        Entry("political", "Political", 0.50f, false),
        Entry("delivery", "Delivery", 0.15f, false),
        Entry("doctor", "Doctor", 0.05f, false),
        Entry("work", "Work", 0.05f, false),
        Entry("personal", "Personal", 0.02f, false),
        Entry("vip", "VIP", 0.01f, false),
    )

    /**
     * Keys are the ids exactly as written, so input must be trimmed and lowercased before lookup,
     * which entry does.
     */
    private val BY_ID = ENTRIES.associateBy { it.id }

    /**
     * Order matters because the first word found wins, so specific words come before generic ones:
     * "Medicare Fraud Scam" resolves to medicare_fraud, not financial_fraud or scam.
     */
    private val WORD_RULES = listOf(
        "medicare" to "medicare_fraud",
        "immigration" to "immigration_scam",
        "otp" to "otp_fraud",
        "phishing" to "phishing",
        "job" to "job_scam",
        "hiring" to "job_scam",
        "loan" to "loan_scam",
        "credit" to "loan_scam",
        "delivery" to "delivery",
        "insurance" to "insurance_scam",
        "warranty" to "insurance_scam",
        "robocall" to "robocall",
        "automated" to "robocall",
        "telemarketer" to "telemarketer",
        "sales" to "telemarketer",
        "debt" to "debt_collector",
        "survey" to "survey",
        "marketing" to "marketing",
        "political" to "political",
        "nuisance" to "spam",
        "fraud" to "financial_fraud",
        "extortion" to "scam",
        "scam" to "scam",
        "spam" to "spam",
        "work" to "work",
        "doctor" to "doctor",
        "personal" to "personal",
        "vip" to "vip",
    )

    private val FRAUD_WORDS = listOf("scam", "fraud", "extortion")

    fun entry(id: String?): Entry? {
        id ?: return null
        return BY_ID[id.trim().lowercase()]
    }

    fun weightOf(id: String?): Float = entry(id)?.weight ?: 0f

    fun displayNameOf(id: String?): String? = entry(id)?.displayName

    fun isFraud(id: String?): Boolean = entry(id)?.isFraud == true

    fun idFor(stableId: String?, freeText: String?): String? =
        entry(stableId)?.id ?: idForText(freeText)

    /**
     * Maps labels like "Confirmed Scam Voice" or weak "Spam" to a fixed id.
     * "Delivery Scam" resolves to [delivery_scam] (fraud).
     */
    fun idForText(freeText: String?): String? {
        val tokens = wordsOf(freeText)
        if (tokens.isEmpty()) return null
        for ((word, id) in WORD_RULES) {
            if (tokens.contains(word)) {
                // A plain delivery label stays benign unless fraud wording appears anywhere in the
                // text.
                if (id == "delivery" && textSaysFraud(freeText)) return "delivery_scam"
                return id
            }
        }
        return null
    }

    /**
     * Matches substrings rather than whole words, so "Scammer" or "Fraudulent" also count, unlike
     * the token matching in idForText.
     */
    fun textSaysFraud(freeText: String?): Boolean {
        val t = freeText.orEmpty()
        return FRAUD_WORDS.any { t.contains(it, ignoreCase = true) }
    }

    /**
     * Only ASCII letters and digits survive, so "OTP-code" yields otp and code, and accented
     * letters act as separators.
     */
    private fun wordsOf(text: String?): Set<String> {
        return (text.orEmpty())
            .lowercase()
            .split(Regex("[^a-z0-9]+"))
            .filter { it.isNotBlank() }
            .toSet()
    }
}
