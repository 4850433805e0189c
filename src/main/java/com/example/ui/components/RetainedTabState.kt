package com.example.ui.components

import com.example.ui.WhoCallerTab

/**
 * The [WhoCallerTab]s kept alive.
 *
 *  - [tabs] — the set of retained tabs.
 *  - [recency] — the same tabs ordered most- to least-recently-visited.
 *
 * Pure data.
 */
data class RetainedTabState(
    val tabs: List<WhoCallerTab> = emptyList(),
    val recency: List<WhoCallerTab> = emptyList(),
)
