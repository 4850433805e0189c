/*
 * Assembles a usage statement whose row subtotals always add up to the reported usage amount.
 * build clamps the backend seat, tax and compute figures. It then either passes the caller's live
 * rows through or replaces them with one MONTHLY_CLOUD_USAGE line priced from the bill. Which path
 * it takes rests entirely on the Boolean guard the caller supplies; build never calls isUsableBill
 * or liveRowsDescribeThisBill itself.
 */
package com.example.util

/**
 * Figures for the Usage detailed-statement breakdown, as a pure function so
 * the contract is testable on its own.
 *
 * When the device-local rows belong to the backend bill, they are shown as
 * they are. Otherwise the statement degrades to a single MONTHLY line
 * carrying the backend's own figure.
 */
object UsageStatementFigures {

    /** One statement row. */
    data class UsageRow(
        val featureTag: String,
        val minutesUsed: Int,
        val ratePerMinInr: Double,
        val subtotalInr: Double,
        val sessionsCount: Int,
        val ratePublished: Boolean
    )

    /** The resolved statement figures + the rows the UI renders. */
    data class Statement(
        val rows: List<UsageRow>,
        val usageAmountInr: Double,
        val seatAmountInr: Double,
        val taxAmountInr: Double
    )

    /**
     * Whether a backend invoice is usable as the authority for the statement.
     */
    fun isUsableBill(totalAmountInr: Double, cycleStartDate: Long, cycleEndDate: Long): Boolean =
        totalAmountInr > 0 && cycleStartDate > 0 && cycleEndDate > cycleStartDate

    /**
     * Source-correctness guard for [build]: do the device-local rows describe
     * the SAME cycle as the backend invoice? True only when both starts are
     * set and the invoice and cycle boundaries are identical.
     */
    fun liveRowsDescribeThisBill(
        invoiceStart: Long,
        invoiceEnd: Long,
        cycleStart: Long,
        cycleEnd: Long
    ): Boolean = invoiceStart > 0 &&
        cycleStart > 0 &&
        invoiceStart == cycleStart &&
        invoiceEnd == cycleEnd

    /**
     * Build the statement from the backend figures + the device-local live
     * query. Pure: the sum of [Statement.rows] subtotals always equals
     * [Statement.usageAmountInr].
     *
     *  - [billComputeSubtotalInr]/[billSeatSubtotalInr]/[billTaxInr] are the
     *    backend's own subtotals; negative values are clamped to zero.
     *  - [billTotalInr] is the bill's total; without a compute subtotal the
     *    fallback line carries what remains of it after seat and tax.
     *  - [billTotalMinutes] is the backend's minutes for the cycle, shown on
     *    the fallback line.
     *  - [liveRows] is the device-local list (may be empty).
     *  - [liveRowsBelongToThisBill] is the caller's guard — when false, the
     *    live rows are ignored and the fallback line is used.
     */
    fun build(
        billTotalInr: Double,
        billComputeSubtotalInr: Double,
        billSeatSubtotalInr: Double,
        billTaxInr: Double,
        billTotalMinutes: Int,
        liveRows: List<UsageRow>,
        liveRowsBelongToThisBill: Boolean
    ): Statement {
        // Clamping happens before the fallback remainder is taken, so a seat figure of -10 counts
        // as 0 there and in seatAmountInr.
        val seat = billSeatSubtotalInr.coerceAtLeast(0.0)
        val tax = billTaxInr.coerceAtLeast(0.0)
        // Compute subtotal: the backend's own billComputeSubtotal when > 0;
        // only a negative value is clamped to zero.
        val computeSubtotal = billComputeSubtotalInr.coerceAtLeast(0.0)
        // Live rows are used only when the guard is true and the list is non-empty; a matching but
        // empty list still falls back, and used rows pass through unclamped.
        val rows: List<UsageRow> = if (liveRowsBelongToThisBill && liveRows.isNotEmpty()) {
            liveRows
        } else {
            // Fallback subtotal: with a compute subtotal of 0, a total of 1180, seat of 500 and
            // tax of 180, the line carries 500; if seat plus tax exceed the total, it carries 0.
            listOf(
                UsageRow(
                    featureTag = "MONTHLY_CLOUD_USAGE",
                    minutesUsed = billTotalMinutes.coerceAtLeast(0),
                    ratePerMinInr = 0.0, // unknown device-side rate; the subtotal carries the bill's figure
                    subtotalInr = if (computeSubtotal > 0) computeSubtotal
                                  else (billTotalInr - seat - tax).coerceAtLeast(0.0),
                    sessionsCount = 0,
                    ratePublished = false
                )
            )
        }
        // Usage is summed from the chosen rows, so with live rows it can differ from the backend
        // compute subtotal, while seat and tax always come from the bill.
        return Statement(rows = rows, usageAmountInr = rows.sumOf { it.subtotalInr }, seatAmountInr = seat, taxAmountInr = tax)
    }
}
