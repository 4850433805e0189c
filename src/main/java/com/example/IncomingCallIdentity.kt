/*
 * Decides which phone strings count as real numbers and picks a caller number, treating blank text
 * and the Unknown placeholder as absent.
 */
package com.example

import com.example.util.PhoneNumberNormalizer

object IncomingCallIdentity {
    const val UNKNOWN_NUMBER = "Unknown"

    /**
     * Trims first, so null, whitespace and " unknown " are all unusable.
     */
    fun isUsableNumber(value: String?): Boolean =
        value?.trim().orEmpty().let { it.isNotEmpty() && !it.equals(UNKNOWN_NUMBER, ignoreCase = true) }

    fun nameBelongsToNumber(namePhone: String, phone: String): Boolean {
        if (namePhone.isBlank() || phone.isBlank()) return false
        if (namePhone.equals(UNKNOWN_NUMBER, ignoreCase = true)) return false
        if (phone.equals(UNKNOWN_NUMBER, ignoreCase = true)) return false
        return PhoneNumberNormalizer.isSameNumber(namePhone.trim(), phone.trim())
    }

    fun resolveArrivingNumber(
        candidates: List<String?>,
        numberOnScreen: String,
        hasOngoingCall: Boolean
    ): String {
        // The first usable candidate wins, trimmed.
        candidates.forEach { candidate ->
            if (isUsableNumber(candidate)) return candidate!!.trim()
        }
        // The on-screen number is a fallback only while another call is ongoing.
        if (hasOngoingCall && isUsableNumber(numberOnScreen)) return numberOnScreen.trim()
        return UNKNOWN_NUMBER
    }
}
