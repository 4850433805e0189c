package com.example.data.dao

/**
 * Call totals, computed in SQL over the whole table.
 *
 * @property callCount number of call rows in range
 * @property talkTimeSeconds summed duration, in seconds
 */
data class CallLogTotals(
    val callCount: Int,
    val talkTimeSeconds: Long,
)
