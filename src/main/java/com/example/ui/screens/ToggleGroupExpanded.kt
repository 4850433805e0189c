/*
 * Flips a call log group between expanded and collapsed by editing a shared set of group keys.
 */
package com.example.ui.screens

private class ToggleGroupExpanded(
    private val isExpanded: Boolean,
    private val grouped: GroupedCallLog,
    private val expandedGroupKeys: androidx.compose.runtime.MutableState<Set<String>>
) : kotlin.Function0<Unit> {
    override fun invoke() {
        // The direction comes from isExpanded as captured at construction, not from reading the
        // set.
        if (isExpanded) {
            expandedGroupKeys.value = expandedGroupKeys.value - grouped.groupKey
        } else {
            expandedGroupKeys.value = expandedGroupKeys.value + grouped.groupKey
        }
    }
}
