/*
 * Maps the source codes stored on EnquiryEntity to display text; ALL lists the four known codes in
 * order.
 */
package com.example.data.model

object EnquirySource {
    const val MARKETPLACE = "MARKETPLACE"
    const val CALL = "CALL"
    const val MAIL = "MAIL"
    const val DIRECT = "DIRECT" // Falls back gracefully

    val ALL = listOf(MARKETPLACE, CALL, MAIL, DIRECT)

    fun getDisplayName(source: String): String {
        // Trimming and uppercasing first lets " call " match CALL; blank or unknown values show as
        // Direct.
        return when (source.trim().uppercase()) {
            MARKETPLACE -> "Marketplace Enquiry"
            CALL -> "Call Enquiry"
            MAIL -> "Mail Enquiry"
            DIRECT -> "Direct Enquiry"
            else -> "Direct Enquiry"
        }
    }

    fun getChannelBadge(source: String): String {
        // Uses the same matching and Direct fallback as getDisplayName, with an icon prefix.
        return when (source.trim().uppercase()) {
            MARKETPLACE -> "🛒 Marketplace"
            CALL -> "📞 Call"
            MAIL -> "✉️ Mail"
            DIRECT -> "📍 Direct"
            else -> "📍 Direct"
        }
    }
}
