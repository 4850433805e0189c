/*
 * Builds and checks team join codes of the form `ORG-` plus six digits, and writes the invite text
 * that carries them. resolveJoinCode keeps a valid saved code and otherwise derives one from the
 * owner's phone through formatOrganizationCode.
 */
package com.example.util

import java.util.Locale

/**
 * Helper for team organization join codes.
 * A code is [PREFIX] + the last [SUFFIX_LENGTH] digits of the owner's phone; a phone with
 * fewer digits is left-padded with '7'.
 */
object OrganizationHelper {

    private const val PREFIX = "ORG-"
    private const val SUFFIX_LENGTH = 6

    /** The join code for [managerPhone]. Empty if the phone has no digits. */
    fun formatOrganizationCode(managerPhone: String): String {
        // Every non-digit is dropped, so "+91 98-76" gives "919876".
        val digits = managerPhone.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        return PREFIX + if (digits.length >= SUFFIX_LENGTH) {
            digits.takeLast(SUFFIX_LENGTH)
        } else {
            // Example: the digits "1234" are padded to "771234", giving "ORG-771234".
            digits.padStart(SUFFIX_LENGTH, '7')
        }
    }

    /**
     * A usable join code: the stored code, normalized, if it is a valid short code;
     * otherwise the code derived from [ownerPhone].
     */
    fun resolveJoinCode(savedCode: String, ownerPhone: String): String {
        // A valid saved code is returned upper-cased and trimmed, so " org-123456 " becomes
        // "ORG-123456".
        if (isOrganizationCode(savedCode)) return savedCode.trim().uppercase()
        return formatOrganizationCode(ownerPhone)
    }

    /**
     * True only for a code of the form `ORG-` + exactly [SUFFIX_LENGTH] digits.
     */
    fun isOrganizationCode(code: String): Boolean {
        val trimmed = code.trim().uppercase()
        if (!trimmed.startsWith(PREFIX)) return false
        val suffix = trimmed.removePrefix(PREFIX)
        // Example: "ORG-12345A" fails on the letter and "ORG-1234567" fails on length.
        return suffix.length == SUFFIX_LENGTH && suffix.all { it.isDigit() }
    }

    /** The code with the `ORG-` prefix stripped. */
    fun extractOrgSuffix(code: String): String {
        val upper = code.trim().uppercase()
        // Input without the prefix is still trimmed and upper-cased before it is returned.
        return if (upper.startsWith(PREFIX)) upper.removePrefix(PREFIX) else upper
    }

    fun buildTeamInviteMessage(
        staffName: String,
        companyName: String,
        orgCode: String,
        pairingCode: String = ""
    ): String {
        // The device-code line is added only when a pairing code is given and differs from the
        // organization code.
        val directCodeBlock = if (pairingCode.isNotBlank() && pairingCode != orgCode) {
            "\n            *Direct Device Code:* $pairingCode"
        } else {
            ""
        }
        
        val companyText = if (companyName.isBlank()) "our company" else companyName
        return """
            Hi $staffName! Join the team at $companyText on WhoCaller.
            
            *Company Organization Code:* $orgCode$directCodeBlock
            
            How to Connect:
            1. Open WhoCaller App
            2. Go to Staff Supervision -> Connect Organization
            3. Enter Organization Code ($orgCode) and tap Connect!
        """.trimIndent()
    }
}
