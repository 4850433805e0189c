/*
 * Immutable record of a contact's name, phone, call count and missed calls.
 */
package com.example.ui.screens

data class HardToReach(
    val name: String,
    val phone: String,
    val calls: Int,
    val missedCalls: Int
) {
}
