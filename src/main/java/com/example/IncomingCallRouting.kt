/*
 * Pulls a non-negative subscription id out of a free-form account id and builds map keys from it.
 */
package com.example

object IncomingCallRouting {
    const val UNKNOWN_SUBSCRIPTION_ID = -1

    fun subscriptionIdFromAccountId(accountId: String?): Int {
        val raw = accountId?.trim().orEmpty()
        if (raw.isEmpty()) return UNKNOWN_SUBSCRIPTION_ID
        // A purely numeric id decides at once: "-3" parses but becomes UNKNOWN_SUBSCRIPTION_ID.
        raw.toIntOrNull()?.let { return it.takeIf { id -> id >= 0 } ?: UNKNOWN_SUBSCRIPTION_ID }

        // For "SIM_sub-2" this captures 2, and "Subscription7" gives 7.
        Regex("(?:sub|subscription)[-_]?([0-9]+)", RegexOption.IGNORE_CASE)
            .find(raw)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?.takeIf { it >= 0 }
            ?.let { return it }

        // Fall back to a lone run of digits anywhere in the id.
        val digits = Regex("[0-9]+").findAll(raw).map { it.value }.toList()
        // Several digit runs, as in "a1b2", yield UNKNOWN_SUBSCRIPTION_ID.
        if (digits.size == 1) {
            return digits.first().toIntOrNull()?.takeIf { it >= 0 } ?: UNKNOWN_SUBSCRIPTION_ID
        }
        return UNKNOWN_SUBSCRIPTION_ID
    }

    fun keyFor(subscriptionId: Int): String = "subscription_$subscriptionId"

    /**
     * Uses the key format keyFor builds, so records filed under other keys return null.
     */
    fun <T> recordFor(filed: Map<String, T>, subscriptionId: Int): T? = filed[keyFor(subscriptionId)]
}
