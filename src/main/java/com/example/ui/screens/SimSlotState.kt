/*
 * Three-way slot state, where UNKNOWN stands apart from confirmed absence.
 */
package com.example.ui.screens

internal enum class SimSlotState {
    PRESENT, ABSENT, UNKNOWN
}
