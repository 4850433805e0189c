/*
 * Defines the string codes a lead's status can take, cleans up raw status input, and decides
 * whether a move from one status to another is allowed. Comparisons are case-sensitive, so
 * normalize input before checking a transition.
 */
package com.example.data.model

object LeadStatusConstants {

    const val NEW = "NEW"
    const val CONTACTED = "CONTACTED"
    const val QUALIFIED = "QUALIFIED"
    const val PROPOSAL = "PROPOSAL"
    const val HOT = "HOT"
    const val QUOTATION_SENT = "QUOTATION_SENT"
    const val DEAL_CONTRACT = "DEAL_CONTRACT"
    const val DEAL_CLOSED = "DEAL_CLOSED"
    const val ONGOING_CLIENT = "ONGOING_CLIENT"
    const val CURRENT_CLIENT = "CURRENT_CLIENT"
    const val DELIVERED = "DELIVERED"
    const val AMC_CLIENT = "AMC_CLIENT"
    const val CLOSED_WON = "CLOSED_WON"
    const val CLOSED_LOST = "CLOSED_LOST"

    val ALL = listOf(
        NEW, CONTACTED, QUALIFIED, PROPOSAL, HOT, QUOTATION_SENT,
        DEAL_CONTRACT, DEAL_CLOSED, ONGOING_CLIENT, CURRENT_CLIENT,
        DELIVERED, AMC_CLIENT, CLOSED_WON, CLOSED_LOST
    )

    // Deal-settled statuses: once settled, a lead cannot move back to a non-settled status
    val SETTLED = listOf(DEAL_CLOSED, ONGOING_CLIENT, CURRENT_CLIENT, DELIVERED, AMC_CLIENT, CLOSED_WON, CLOSED_LOST)

    // Delivery approval cycle
    const val DELIVERY_PENDING_APPROVAL = "PENDING_APPROVAL"
    const val DELIVERY_APPROVED = "APPROVED"
    const val DELIVERY_IN_TRANSIT = "IN_TRANSIT"
    const val DELIVERY_FAILED = "FAILED"

    /**
     * Trims and uppercases the input, so " hot " becomes "HOT". A null or unknown value becomes
     * NEW for a lead and an empty string otherwise.
     */
    fun normalizeLeadStatus(raw: String?, isLead: Boolean): String {
        val upper = raw?.trim()?.uppercase().orEmpty()
        return when {
            upper in ALL  -> upper
            isLead        -> NEW
            else          -> ""
        }
    }

    /**
     * A blank or unchanged current status accepts any non-blank next, even one outside ALL, and a
     * current value outside ALL never counts as settled. For example, DEAL_CLOSED to HOT is
     * refused, while HOT to CLOSED_LOST is accepted.
     */
    fun isValidTransition(current: String, next: String): Boolean {
        if (next.isBlank()) return false
        if (current.isBlank() || current == next) return true
        if (next !in ALL) return false
        return !((current in SETTLED) && (next !in SETTLED))
    }
}
