/*
 * Wraps one dashboard filter as a no-argument callback that writes that filter into the shared
 * selection state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectFilterAction(
    private val filter: AdminDashboardFilter,
    private val selectedFilter: MutableState<AdminDashboardFilter>
) : () -> Unit {
    /**
     * Calling the object as a function is the same as calling selectFilter.
     */
    override fun invoke() {
        selectFilter()
    }

    fun selectFilter() {
        selectedFilter.value = filter
    }
}
