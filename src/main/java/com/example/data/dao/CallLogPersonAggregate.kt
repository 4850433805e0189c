package com.example.data.dao

/**
 * One row per phone number, as returned by [CallLogAggregateDao.observePerPersonAggregates].
 *
 * A result shape, not a table.
 *
 * @property callCount calls recorded for this number
 * @property lastCallTimestamp newest call on this number, or null if none
 */
data class CallLogPersonAggregate(
    val phone: String,
    val callCount: Int,
    val lastCallTimestamp: Long?,
)
