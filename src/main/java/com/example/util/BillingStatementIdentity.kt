/*
 * Builds the name, email, phone and account reference printed on a statement by taking each field
 * from the first non-blank source. When the session phone is the same account as the invoice or
 * cycle phone, the session comes first; otherwise the order is invoice, then cycle, then session.
 * Each field falls back on its own, so one statement can mix sources. The account reference is the
 * resolved email, else the phone, else NEUTRAL_ACCOUNT_REFERENCE, and a blank name becomes
 * DEFAULT_NAME.
 */
package com.example.util

/**
 * Resolves the account snapshot to show on one statement. Each field is taken
 * from the invoice snapshot, then the billing cycle, then the current session.
 * When the session phone matches the invoice or cycle phone, the session is
 * preferred first.
 */
object BillingStatementIdentity {

    const val DEFAULT_NAME = "Acme Subscriber"
    const val NEUTRAL_ACCOUNT_REFERENCE = "your verified account"

    private const val PLACEHOLDER_EMAIL = "@auth.acme.example"

    fun resolve(
        invoiceEmail: String?,
        invoicePhone: String?,
        invoiceName: String?,
        cycleEmail: String?,
        cyclePhone: String?,
        cycleName: String?,
        sessionEmail: String?,
        sessionPhone: String?,
        sessionName: String?,
        invoiceId: String
    ): StatementIdentity {
        // A blank invoice id returns an identity with all four fields empty before any source is
        // read.
        if (invoiceId.isBlank()) {
            return StatementIdentity("", "", "", "")
        }

        val resolvedEmail: String
        val resolvedPhone: String
        val resolvedName: String

        when {
            // sameAccount compares only the last ten digits, so "+1 (212) 555-0147" and
            // "2125550147" match. A phone with fewer than ten digits, or no phone, never matches,
            // which selects the invoice-first order.
            sameAccount(sessionPhone, invoicePhone) || sameAccount(sessionPhone, cyclePhone) -> {
                resolvedEmail = usableEmail(sessionEmail)
                    .ifBlank { usableEmail(invoiceEmail) }
                    .ifBlank { usableEmail(cycleEmail) }
                resolvedPhone = printableText(sessionPhone)
                    .ifBlank { printableText(invoicePhone) }
                    .ifBlank { printableText(cyclePhone) }
                resolvedName = printableText(sessionName)
                    .ifBlank { printableText(invoiceName) }
                    .ifBlank { printableText(cycleName) }
            }
            else -> {
                resolvedEmail = usableEmail(invoiceEmail)
                    .ifBlank { usableEmail(cycleEmail) }
                    .ifBlank { usableEmail(sessionEmail) }
                resolvedPhone = printableText(invoicePhone)
                    .ifBlank { printableText(cyclePhone) }
                    .ifBlank { printableText(sessionPhone) }
                resolvedName = printableText(invoiceName)
                    .ifBlank { printableText(cycleName) }
                    .ifBlank { printableText(sessionName) }
            }
        }

        // Arguments: name, email, phone, account reference.
        return StatementIdentity(
            resolvedName.ifBlank { DEFAULT_NAME },
            resolvedEmail,
            resolvedPhone,
            resolvedEmail.ifBlank { resolvedPhone }
                .ifBlank { NEUTRAL_ACCOUNT_REFERENCE }
        )
    }

    /**
     * Trims the value and returns empty when it contains PLACEHOLDER_EMAIL in any letter case.
     * Such addresses then fall through to the next source and can never become the account
     * reference.
     */
    fun usableEmail(value: String?): String {
        val email = printableText(value)
        return if (email.isEmpty() || email.contains(PLACEHOLDER_EMAIL, ignoreCase = true)) {
            ""
        } else {
            email
        }
    }

    private fun sameAccount(first: String?, second: String?): Boolean {
        val firstDigits = nationalNumber(first)
        val secondDigits = nationalNumber(second)
        return firstDigits.isNotEmpty() && secondDigits.isNotEmpty() && firstDigits == secondDigits
    }

    /** Last 10 digits of the number, or empty when it has fewer than 10 digits. */
    private fun nationalNumber(value: String?): String {
        val digits = value.orEmpty().filter(Char::isDigit)
        // Keeping the last ten digits drops a leading country code; for example, "0091 98765
        // 43210" filters to 00919876543210 and keeps 9876543210.
        return if (digits.length >= 10) digits.takeLast(10) else ""
    }

    private fun printableText(value: String?): String = value?.trim().orEmpty()
}
