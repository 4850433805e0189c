/*
 * Turns published billing figures into an ordered invoice breakdown, renders amounts for display
 * and gates the start of a payment. Every function depends only on its arguments and nothing is
 * shared, so calls may come in any order. buildInvoiceLines derives the offer and tax rows from
 * gaps between published totals and reports through Invoice.isComplete whether the rows add up.
 * formatAmount only renders figures it is given and never converts between currencies itself.
 */
package com.example.util

import java.util.Locale

/**
 * Pure, stateless logic behind the bill sheet: the invoice breakdown, amount
 * formatting and the gate for starting a payment.
 */
object PaymentWall {

    enum class LineKind { USAGE, SEAT, OFFER, TAX, WHOLE_BILL }

    data class InvoiceLine(val title: String, val amountInr: Double, val kind: LineKind)

    /**
     * @param lines in display order.
     * @param isComplete whether the breakdown may be shown as is; see [buildInvoiceLines].
     */
    data class Invoice(val lines: List<InvoiceLine>, val isComplete: Boolean) {
        /**
         * Sums signed amounts, so an OFFER row, which is stored as a negative amount, lowers the
         * total.
         */
        val visibleTotalInr: Double get() = lines.sumOf { it.amountInr }
    }

    const val WHOLE_BILL_LINE_TITLE = "Your bill for this period"
    const val SEAT_LINE_TITLE = "Seats for your team and family"
    const val OFFER_LINE_TITLE = "Offer applied to this bill"
    const val TAX_LINE_TITLE = "Tax"

    private const val INDIAN_RUPEE = "INR"
    private const val RUPEE_SYMBOL = "₹"

    /**
     * Tolerance, in rupees, between the visible lines and the published amounts.
     */
    private const val FIGURE_TOLERANCE = 0.5

    /**
     * Builds the invoice breakdown. Order is fixed: usage rows in the order
     * given, then at most one seat row, then an offer row for any gap between
     * the visible pre-tax lines and the published pre-tax total, then a tax row.
     *
     * Without a published total the invoice is empty; without a published
     * pre-tax total it is a single whole-bill line. Otherwise
     * [Invoice.isComplete] is true only when the usage rows match the published
     * usage subtotal, neither the offer nor the tax gap is negative beyond the
     * tolerance, and the visible lines sum to [publishedTotalInr].
     *
     * @param publishedPreTaxTotalInr the published pre-tax total, or zero.
     * @param publishedTotalInr the amount actually being charged, or zero.
     */
    fun buildInvoiceLines(
        usageLines: List<UsageLine>,
        publishedUsageSubtotalInr: Double,
        publishedSeatSubtotalInr: Double,
        publishedPreTaxTotalInr: Double,
        publishedTotalInr: Double,
    ): Invoice {
        // A zero or negative charge leaves nothing to break down, and the resulting empty invoice
        // counts as complete.
        if (publishedTotalInr <= 0.0) return Invoice(emptyList(), isComplete = true)

        // Without a pre-tax figure neither an offer gap nor a tax gap can be derived, so the whole
        // charge becomes a single line.
        if (publishedPreTaxTotalInr <= 0.0) {
            return Invoice(
                listOf(InvoiceLine(WHOLE_BILL_LINE_TITLE, publishedTotalInr, LineKind.WHOLE_BILL)),
                isComplete = true,
            )
        }

        val visibleLines = mutableListOf<InvoiceLine>()
        var usageTotal = 0.0
        // Fixed order: usage rows first, in the order given.
        usageLines.forEach { line ->
            if (line.amountInr <= 0.0) return@forEach
            // Rows of zero or negative amount were skipped above, so they are neither shown nor
            // counted in usageTotal, which is later checked against the published usage subtotal.
            usageTotal += line.amountInr
            visibleLines.add(InvoiceLine(line.title, line.amountInr, LineKind.USAGE))
        }
        // Then at most one seat row.
        if (publishedSeatSubtotalInr > 0.0) {
            visibleLines.add(InvoiceLine(SEAT_LINE_TITLE, publishedSeatSubtotalInr, LineKind.SEAT))
        }
        val preTaxTotal = usageTotal + publishedSeatSubtotalInr
        // This is positive when the visible pre-tax rows exceed the published pre-tax total, and
        // the surplus is shown as an offer. For example, usage rows of 100 and 50 plus seats of 30
        // give 180, and against a published 160 the offer row is -20.
        val discountTotal = preTaxTotal - publishedPreTaxTotalInr
        // Then at most one offer row, before tax.
        if (discountTotal > FIGURE_TOLERANCE) {
            visibleLines.add(InvoiceLine(OFFER_LINE_TITLE, -discountTotal, LineKind.OFFER))
        }
        // Then at most one tax row, driven by the published delta.
        val taxDelta = publishedTotalInr - publishedPreTaxTotalInr
        // Continuing the example, a published total of 188.80 gives a tax row of 28.80, and the
        // visible rows then sum to 150 + 30 - 20 + 28.80 = 188.80.
        if (taxDelta > FIGURE_TOLERANCE) {
            visibleLines.add(InvoiceLine(TAX_LINE_TITLE, taxDelta, LineKind.TAX))
        }

        val visibleTotal = visibleLines.sumOf { it.amountInr }
        // Complete only when every published figure reconciles with the visible lines.
        val reconciled = kotlin.math.abs(visibleTotal - publishedTotalInr) < 0.01
        val usageReconciled = kotlin.math.abs(usageTotal - publishedUsageSubtotalInr) <= FIGURE_TOLERANCE
        val discountRecognized = discountTotal >= -FIGURE_TOLERANCE
        val taxReconciled = taxDelta >= -FIGURE_TOLERANCE
        val complete = reconciled && usageReconciled && discountRecognized && taxReconciled
        return Invoice(visibleLines, isComplete = complete)
    }

    /**
     * Renders an amount in its quoted currency. INR is shown with the rupee
     * symbol; any other currency is shown only when a converted amount was
     * published, prefixed by its symbol or, without one, its code.
     */
    fun formatAmount(
        amountInr: Double,
        currency: String,
        symbol: String,
        publishedConvertedAmount: Double? = null,
    ): String? {
        // Normalising the code sends both " inr " and "INR" down the rupee branch, while a blank
        // code yields null.
        val quotedCurrency = currency.trim().uppercase(Locale.US)
        if (quotedCurrency.isBlank()) return null
        if (quotedCurrency == INDIAN_RUPEE) {
            // Locale.US fixes the decimal point and adds no grouping, so 1234.5 renders as
            // ₹1234.50.
            return RUPEE_SYMBOL + "%.2f".format(Locale.US, amountInr)
        }
        // Never invent a rate: without a published conversion there is nothing to show.
        val converted = publishedConvertedAmount ?: return null
        val trimmedSymbol = symbol.trim()
        // For example, code usd with symbol $ gives $12.50, and with a blank symbol it gives USD
        // 12.50.
        val prefix = if (trimmedSymbol.isNotBlank()) trimmedSymbol else "$quotedCurrency "
        return prefix + "%.2f".format(Locale.US, converted)
    }

    data class UsageLine(val title: String, val amountInr: Double)

    /**
     * The gate the payment button uses: a payment may only begin when no
     * other payment is already in flight.
     */
    fun mayStartPayment(paymentInFlight: Boolean): Boolean = !paymentInFlight
}
