/*
 * Reports whether a count is above zero, so zero and negatives give false.
 */
package com.example.ui.screens

private class PositiveCountCheck {
    suspend fun check(count: Int): Boolean = count > 0
}
