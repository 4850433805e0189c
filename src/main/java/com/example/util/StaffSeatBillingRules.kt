/*
 * Decides from a seat's status text whether a staff seat still counts towards billing, splits seat
 * lists into billable and history sets, and guards price display and currency conversion against
 * missing, zero, negative or non-finite values. Every function is a pure calculation on its
 * arguments.
 */
package com.example.util

/**
 * Pure rules for which staff seats keep accruing team billing vs which are only kept as history.
 */
object StaffSeatBillingRules {

    /**
     * Both spellings of cancelled are listed, and seatStillAccrues trims and upper-cases the
     * status before checking membership.
     */
    private val GIVEN_UP_STATES = setOf(
        "REVOKED",
        "RELEASED",
        "UNPAIRED",
        "REMOVED",
        "CANCELLED",
        "CANCELED"
    )

    /** True unless the admin has already let go / reclaimed this seat. */
    fun seatStillAccrues(seatStatus: String): Boolean {
        val s = seatStatus.trim().uppercase()
        // A blank status counts as billable: "  " gives true, while " revoked " gives false.
        if (s.isEmpty()) return true
        return s !in GIVEN_UP_STATES
    }

    /** Seats kept only for history — never count towards the bill. */
    fun isSeatHistory(seatStatus: String): Boolean = !seatStillAccrues(seatStatus)

    /** Billable seats (given-up entries stay as history). */
    fun <T> seatsThatStillCountTowardsTheBill(seats: List<T>, statusOf: (T) -> String): List<T> =
        seats.filter { seatStillAccrues(statusOf(it)) }

    /** History rows only — never add to the bill. */
    fun <T> seatsKeptAsHistory(seats: List<T>, statusOf: (T) -> String): List<T> =
        seats.filter { isSeatHistory(statusOf(it)) }

    /** What we show on screen for a billed staff seat. null = no positive price. */
    fun seatPriceToShow(publishedPerMinuteRate: Double?): Double? {
        val picked = publishedPerMinuteRate ?: return null
        // The negated comparison also rejects NaN, because NaN > 0.0 is false.
        if (!(picked > 0.0)) return null
        return picked
    }

    /** Amount divided by the published rate, never below 0.0; 0.0 without a positive rate or a finite amount. */
    fun amountInPublishedCurrency(amount: Double, publishedRate: Double?): Double {
        if (publishedRate == null || !(publishedRate > 0.0) || !amount.isFinite()) return 0.0
        // Amount 12.0 at rate 4.0 gives 3.0, and amount -5.0 is clamped to 0.0.
        return (amount / publishedRate).coerceAtLeast(0.0)
    }
}
