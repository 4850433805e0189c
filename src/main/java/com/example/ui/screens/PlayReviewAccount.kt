/*
 * Recognises one fixed reviewer identity by comparing a normalised email and the digits of a phone
 * number against constants.
 */
package com.example.ui.screens

import java.util.Locale

/**
 * The fixed account used for store review.
 */
object PlayReviewAccount {
    const val EMAIL = "reviewer@sample.example"

    /**
     * Matched against the tail of the entered digits, so a country prefix
     * does not matter.
     */
    const val PHONE = "5550100199"

    fun matches(email: String?, phoneNumber: String?): Boolean {
        val normalizedEmail = email?.trim()?.lowercase().orEmpty()
        val digits = phoneNumber?.filter { it.isDigit() }.orEmpty()
        // Example: " +1 (555) 010-0199" filters to 15550100199, which ends with PHONE. A null
        // email becomes empty and never matches.
        return normalizedEmail == EMAIL && digits.endsWith(PHONE)
    }
}
