/*
 * Immutable value holding a subscription id, phone string and SIM slot, compared field by field.
 */
package com.example

data class IncomingCallEntry(
    val subscriptionId: Int,
    val phone: String,
    val simSlot: Int
)
