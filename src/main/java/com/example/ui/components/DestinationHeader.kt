package com.example.ui.components

import com.example.ui.WhoCallerTab

/**
 * What one destination's header should carry: whether it shows a back arrow, and the tab that arrow
 * leads to, if any.
 */
data class DestinationHeader(
    val showsBack: Boolean,
    val backTarget: WhoCallerTab?,
)
