/*
 * Reports whether a count is strictly greater than firstPersonRow, so an equal count gives false.
 */
package com.example.ui.screens

private class AfterFirstPersonCheck(private val firstPersonRow: Int) {
    suspend fun check(count: Int): Boolean = count > firstPersonRow
}
