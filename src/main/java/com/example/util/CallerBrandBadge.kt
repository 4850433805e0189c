/*
 * Maps caller or sender text to a Brand in three passes of decreasing strictness. It tries the
 * whole text as a short token, then any separated word equal to a short token, then any long token
 * contained anywhere in the text. The first hit wins, and text matching nothing yields null.
 */
package com.example.util

/**
 * Pure brand-sender recognition, used by [CallerAvatarHelper] for brand
 * colors and labels. Matching happens on the caller name or sender text.
 */
object CallerBrandBadge {

    /**
     * label is the short text that CallerAvatarHelper shows as initials, cut to two letters when
     * longer than four.
     */
    enum class Brand(val label: String) {
        HDFC("HDFC"),
        ICICI("ICICI"),
        SBI("SBI"),
        KOTAK("KOTAK"),
        AXIS("AXIS"),
        JIO("Jio"),
        AIRTEL("AIRTEL"),
        VI("Vi"),
        ZOMATO("ZMT"),
        SWIGGY("SWIG"),
        AMAZON("AMZN"),
        FLIPKART("FK"),
        GOOGLE("GOOG"),
        UBER("UBER"),
        OLA("OLA"),
        PAYTM("PYTM"),
        PHONEPE("PE"),
        CRED("CRED"),
        AADHAAR("UID"),
        TRAI("TRAI")
    }

    // Whole-word matches only: short tokens that a substring scan would
    // match inside unrelated words.
    private val WHOLE_WORD_BRANDS = mapOf(
        "SBI" to Brand.SBI,
        "JIO" to Brand.JIO,
        "VI" to Brand.VI,
        "GOOG" to Brand.GOOGLE,
        "GGL" to Brand.GOOGLE,
        "OLA" to Brand.OLA,
        "UBER" to Brand.UBER,
        "AXIS" to Brand.AXIS,
        "CRED" to Brand.CRED,
        "TRAI" to Brand.TRAI,
        "DND" to Brand.TRAI
    )

    // Substring matches for sender tokens — IDs like "AD-HDFCBK-S" or
    // "HDFCBK" carry no word boundary but the token is unambiguous.
    private val BRANDS = listOf(
        "HDFC" to Brand.HDFC,
        "ICICI" to Brand.ICICI,
        "KOTAK" to Brand.KOTAK,
        "AIRTEL" to Brand.AIRTEL,
        "VODA" to Brand.VI,
        "VIDEOCON" to Brand.VI,
        "ZOMATO" to Brand.ZOMATO,
        "SWIGGY" to Brand.SWIGGY,
        "AMAZON" to Brand.AMAZON,
        "FLIPKART" to Brand.FLIPKART,
        "GOOGLE" to Brand.GOOGLE,
        "PAYTM" to Brand.PAYTM,
        "PHONEPE" to Brand.PHONEPE,
        "AADHAAR" to Brand.AADHAAR,
        "UIDAI" to Brand.AADHAAR
    )

    /**
     * Applied after uppercasing, so any run of characters other than A-Z and digits splits words;
     * "Ola-Cabs" yields OLA and CABS.
     */
    private val WORD_SEPARATORS = Regex("[^A-Z0-9]+")

    fun brandFor(nameOrSender: String): Brand? {
        val raw = nameOrSender.trim().uppercase()
        if (raw.isBlank()) return null
        WHOLE_WORD_BRANDS[raw]?.let { return it }
        val words = raw.split(WORD_SEPARATORS).filter { it.isNotBlank() }
        for ((token, brand) in WHOLE_WORD_BRANDS) {
            if (token in words) return brand
        }
        // Example: "AD-HDFCBK-S" splits into AD, HDFCBK and S, none of them a short token, and
        // then matches HDFC as a substring. "Vivek" matches nothing, since VI must be a whole
        // word.
        return BRANDS.firstOrNull { (token, _) -> raw.contains(token) }?.second
    }
}
