/*
 * Moves the selected tab to the front of the visited-tab history and trims that history.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Reorders the visited-tab list so the currently selected tab goes first, then keeps the most
 * recent three tabs.
 */
fun updateVisitedSubTabs(
    activeSubTab: MutableState<BusinessSubTab>,
    visitedSubTabs: MutableState<List<BusinessSubTab>>,
) {
    // With visited [A, B, C, D] and active C, C is filtered out, put first, and the result becomes
    // [C, A, B].
    visitedSubTabs.value = (listOf(activeSubTab.value) + visitedSubTabs.value.filterNot { it == activeSubTab.value }).take(3)
}
