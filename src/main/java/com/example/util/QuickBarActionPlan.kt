/*
 * Supplies the fixed quick-action labels and checks that any label list fits one row of three, has
 * no duplicates and excludes Calls.
 */
package com.example.util

/**
 * The resolved quick-action bar is one bounded row of distinct labels that never offers Calls.
 */
object QuickBarActionPlan {
    const val MAX_ACTIONS = 3
    const val TAP_TARGET = "Calls"

    fun actionLabels(): List<String> = listOf("Keypad", "Contacts", "Search")

    fun fitsOneRow(labels: List<String>): Boolean = labels.size <= MAX_ACTIONS

    fun isSafe(labels: List<String>): Boolean =
        fitsOneRow(labels) && labels.distinct().size == labels.size && labels.none { it == TAP_TARGET }
}
