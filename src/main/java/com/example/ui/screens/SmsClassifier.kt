/*
 * Sorts SMS bodies into one-time codes, money transactions, personal senders and spam using
 * substring and regex tests. Each check lowercases the body and runs on its own, isOtp simply
 * calls extractOtp, and no state is kept between calls.
 */
package com.example.ui.screens

object SmsClassifier {
    /**
     * These are matched as lowercase substrings. At least one must appear before any digit pattern
     * is tried.
     */
    private val OTP_INTENT_WORDS = listOf(
        "otp", "one time password", "one-time password",
        "verification code", "security code", "login code",
        "auth code", "passcode", "secret code",
        "confirmation code", "verify your"
    )

    private val TRANSACTION_KEYWORDS = listOf(
        "credited", "debited", "a/c", "acct",
        "inr", "rs.", "balance", "upi",
        "card", "spent", "withdrawn", "atm",
        "bank", "txn", "transfer", "refund",
        "imps", "neft", "rtgs"
    )

    // Extract OTP from message body
    fun extractOtp(body: String): String? {
        return try {
            val lower = body.lowercase()

            // Must have OTP intent word
            if (OTP_INTENT_WORDS.none { lower.contains(it) })
                return null

            // Try patterns in order of specificity
            val patterns = listOf(
                // "OTP is 123456" / "code: 1234"
                Regex("""(?:otp|code|is|password)[^\d]{1,10}(\d{4,8})""",
                      RegexOption.IGNORE_CASE),
                // "123456 is your OTP"
                Regex("""\b(\d{4,8})\b(?=[^\d]*(?:is your|to verify|for your|login|auth))""",
                      RegexOption.IGNORE_CASE),
                // Generic 4-6 digit standalone number
                Regex("""\b(\d{4,6})\b""")
            )

            // Patterns run in list order, and only the first match of each is checked. If that
            // code is rejected, the next pattern is tried instead of a later match. For "Your OTP
            // is 482913", the first pattern captures 482913 and returns it.
            for (pattern in patterns) {
                val match = pattern.find(body)
                if (match != null) {
                    val code = if (match.groupValues.size > 1)
                        match.groupValues[1]
                    else match.value
                    // Validate: 4-8 digits, not a year
                    if (code.length in 4..8 &&
                        (code.length != 4 || !code.startsWith("202")) && // not a year
                        (code.length != 4 || !code.startsWith("19"))) { // not a year
                        // Four-digit codes starting with 202 or 19 are rejected, so "code 2024" fails here
                        // and falls through to the next pattern.
                        return code
                    }
                }
            }
            null
        } catch (e: Exception) {
            // Any failure is logged and treated as no code found.
            com.example.util.SafeLog.w("MessagesScreen", "The one-time code could not be read", e)
            null
        }
    }

    fun isOtp(body: String): Boolean = extractOtp(body) != null

    fun isTransaction(body: String, address: String): Boolean {
        val lower = body.lowercase()
        return TRANSACTION_KEYWORDS.any { lower.contains(it) }
    }

    fun isPersonal(address: String): Boolean {
        // Personal number: not alphanumeric sender ID
        // Alphanumeric: "HDFCBK", "VM-ICICIB", "AM-SBIINB"
        val isNumeric = address.replace(Regex("[^0-9+]"), "").length >= 10
        val hasDash   = address.contains("-")
        return isNumeric && !hasDash
    }

    fun isSpam(body: String, address: String, isKnownSpam: Boolean): Boolean {
        // A known-spam flag wins before any phrase is checked.
        if (isKnownSpam) return true
        val lower = body.lowercase()
        val spamPhrases = listOf(
            "win lottery", "claim prize", "cash reward",
            "free bonus", "urgent loan", "casino", "jackpot"
        )
        return spamPhrases.any { lower.contains(it) }
    }
}
