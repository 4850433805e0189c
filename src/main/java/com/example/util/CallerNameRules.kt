/*
 * Filters caller names before they are shown and gates a stored CallerEntity against the number it
 * is being used for. Process-wide state holds the account holder's names, which accumulate, and a
 * single phone, which is replaced; the remember functions fill it and forgetAccountHolder empties
 * it, so the account-holder checks only work after something has been remembered. displayName
 * applies its rejections in a fixed order, and believedRow admits a row's fields only after the
 * row's phone matches the number by canonical key.
 */
package com.example.util

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import java.util.concurrent.ConcurrentHashMap

/**
 * Decides which caller name may be shown for a number. Every layer that
 * produces a caller name goes through these rules, so they all agree on it.
 *
 * A name is dropped when it is a placeholder, when it is only a number, when it
 * is the same number as the one being called, or when it is the account
 * holder's own name on another number.
 */
object CallerNameRules {

    /** Collapse runs of whitespace so a name always compares on its letters. */
    private val WHITESPACE_RUN = Regex("\\s+")

    /**
     * Null gives an empty key, and matching ignores case and spacing: "  Ana   Lopez " becomes
     * "ana lopez".
     */
    private fun nameKey(name: String?): String =
        name?.trim()?.replace(WHITESPACE_RUN, " ")?.lowercase().orEmpty()

    /**
     * The account holder's own names, normalized by [nameKey]. Such a name is
     * never shown as the identity of a different number.
     */
    private val accountHolderNames = ConcurrentHashMap.newKeySet<String>()

    /**
     * Volatile so a phone written on one thread is seen by reads on other threads; only the latest
     * non-blank phone is kept.
     */
    @Volatile
    private var accountHolderPhone: String = ""

    fun rememberAccountHolderName(name: String?) {
        val key = nameKey(name)
        // A blank or null name is ignored, so the empty key is never stored in the set.
        if (key.isEmpty()) return
        accountHolderNames.add(key)
    }

    fun rememberAccountHolderPhone(phone: String?) {
        val number = phone?.trim().orEmpty()
        // A blank phone leaves the earlier phone in place; only forgetAccountHolder clears it.
        if (number.isEmpty()) return
        accountHolderPhone = number
    }

    /** Both halves of the signed-in account's own identity, in one breath. */
    fun rememberAccountHolder(name: String?, phone: String?) {
        rememberAccountHolderName(name)
        rememberAccountHolderPhone(phone)
    }

    /** The remembered account holder's phone, or "" when none is remembered. */
    fun accountHolderPhone(): String = accountHolderPhone

    /** Forgets every remembered account-holder name and the phone. */
    fun forgetAccountHolder() {
        accountHolderNames.clear()
        accountHolderPhone = ""
    }

    /** True when [name] is one of the remembered account-holder names. */
    fun isAccountHolderName(name: String?): Boolean {
        val key = nameKey(name)
        // An empty key returns false before the set is consulted.
        if (key.isEmpty()) return false
        return key in accountHolderNames
    }

    /**
     * True when [phone] is the remembered account holder's number, as judged by
     * [PhoneNumberNormalizer.isSameNumber]. Empty input or no remembered
     * number is never a match.
     */
    fun isAccountHolderNumber(phone: String?): Boolean {
        val number = phone?.trim().orEmpty()
        // The volatile field is read once into a local, so the emptiness check and the comparison
        // see the same value even if another thread changes it.
        val device = accountHolderPhone
        if (number.isEmpty() || device.isEmpty()) return false
        return PhoneNumberNormalizer.isSameNumber(number, device)
    }

    /**
     * True when [name] is the account holder's own name but [phone] is not the
     * account holder's number, so the name must not be shown for it.
     */
    fun isTheAccountHoldersNameForAnotherNumber(name: String?, phone: String?): Boolean =
        isAccountHolderName(name) && !isAccountHolderNumber(phone)

    /**
     * True when a local [rowPhone] identifies exactly [number] by canonical key.
     * When either side has no canonical key, the row answers for no number.
     */
    fun rowAnswersForNumber(rowPhone: String?, number: String?): Boolean {
        val rowKey = ContactKeyRules.canonicalKey(rowPhone.orEmpty())
        val numberKey = ContactKeyRules.canonicalKey(number.orEmpty())
        return when {
            // Two empty keys would compare equal, so this guard stops two numbers with no
            // canonical key from matching each other.
            rowKey.isNotEmpty() && numberKey.isNotEmpty() -> rowKey == numberKey
            else -> false
        }
    }

    /** What a local row may vouch for, once the row has been checked against the number. */
    data class RowBelief(
        val name: String = "",
        val isSpam: Boolean = false,
        val isBlocked: Boolean = false,
        val isContact: Boolean = false,
        val rating: Float = 0f,
        val ratingsCount: Int = 0,
        val location: String = "",
        val carrier: String = "",
        val spamCategory: String? = null
    )

    /**
     * The only way a local row's fields may reach a result. A missing row, or one
     * that does not answer for [number], contributes an empty [RowBelief].
     */
    fun believedRow(row: CallerEntity?, number: String?): RowBelief = when {
        /**
         * The number check comes before any field is read, so a row stored under another number
         * contributes nothing; a non-positive rating also zeroes the count, so rating 0 with 12
         * ratings yields 0 and 0.
         */
        row == null || !rowAnswersForNumber(row.phone, number) -> RowBelief()
        else -> RowBelief(
            name = displayName(row.name, number),
            isSpam = row.isSpam,
            isBlocked = row.isBlocked,
            isContact = row.isContact,
            rating = if (row.rating > 0f) row.rating else 0f,
            ratingsCount = if (row.rating > 0f) row.ratingsCount else 0,
            location = row.location,
            carrier = row.carrier,
            spamCategory = row.spamCategory
        )
    }

    /**
     * The name the user may see for [name] on [phone]: blank when it is not a
     * usable identity. Placeholders, text with digits but no letters, and the
     * account holder's name on another number are blank. A name with digits is
     * only usable when it is not the same number as [phone].
     */
    fun displayName(name: String?, phone: String?): String {
        val trimmed = name?.trim().orEmpty()
        return when {
            trimmed.isEmpty() -> ""
            isPlaceholderCallerName(trimmed) -> ""
            // Text with digits but no letters, such as "+1 555-0100", is blank whatever the phone
            // is.
            !trimmed.any { it.isLetter() } && trimmed.any { it.isDigit() } -> ""
            // Checked before the digit case, so the account holder's own name is rejected on other
            // numbers even when it contains digits.
            isTheAccountHoldersNameForAnotherNumber(trimmed, phone) -> ""
            // Only names with both letters and digits reach this step, and they are blanked only
            // when they read as the same number as phone.
            trimmed.any { it.isDigit() } -> {
                if (PhoneNumberNormalizer.isSameNumber(trimmed, phone.orEmpty())) "" else trimmed
            }
            else -> trimmed
        }
    }

    /** True when [displayName] would put a usable identity on the call screen. */
    fun isUsableCallerName(name: String?, phone: String): Boolean =
        displayName(name, phone).isNotEmpty()
}
