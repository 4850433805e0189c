/*
 * Builds post-call messaging options. Both WhatsApp channels are always offered, and the number to
 * open is the first usable entry from the call's phone and an optional fallback, checked in that
 * order.
 */
package com.example

object PostCallMessaging {
    const val WHATSAPP_ACTION = "WhatsApp"
    const val WHATSAPP_BUSINESS_ACTION = "WhatsApp Business"

    data class Actions(
        val channels: List<String>,
        val numberToOpen: String?,
    ) {
        val whatsApp: Boolean get() = WHATSAPP_ACTION in channels
        val whatsAppBusiness: Boolean get() = WHATSAPP_BUSINESS_ACTION in channels
    }

    fun actionsFor(phone: String, fallbackNumber: String? = null): Actions {
        val reachableNumber = firstReachableNumber(phone, fallbackNumber)
        return Actions(
            channels = listOf(WHATSAPP_ACTION, WHATSAPP_BUSINESS_ACTION),
            numberToOpen = reachableNumber,
        )
    }

    /**
     * Each candidate is trimmed and rejected if it is empty, equals Unknown in any case, or is
     * blank after removing CALL_DIGIT_STRIP_REGEX matches. The result is null when none qualify.
     */
    private fun firstReachableNumber(vararg candidates: String?): String? =
        candidates.firstNotNullOfOrNull { candidate ->
            candidate?.trim()
                ?.takeIf { number ->
                    number.isNotEmpty() &&
                        !number.equals("Unknown", ignoreCase = true) &&
                        number.replace(CALL_DIGIT_STRIP_REGEX, "").isNotBlank()
                }
        }
}
