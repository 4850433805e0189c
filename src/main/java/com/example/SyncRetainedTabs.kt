/*
 * Recomputes the retained-tab state from the active tab and root tabs, then writes the result back
 * into the same state.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.ui.WhoCallerTab
import com.example.ui.components.RetainedTabState
import com.example.ui.components.retainedTabStateFor

fun syncRetainedTabs(
    rootTabs: List<WhoCallerTab>,
    maxRetainedTabs: Int,
    retainedTabs: MutableState<RetainedTabState>,
    activeTab: State<WhoCallerTab>,
) {
    // The old value is read and passed as current before this assignment replaces it.
    retainedTabs.value = retainedTabStateFor(
        state = retainedTabs.value,
        tab = activeTab.value,
        rootTabs = rootTabs,
        maxRetainedTabs = maxRetainedTabs,
    )
}
