package com.example.ui.components

/**
 * The one caller name a value resolves, along with the flags that drive its branch: whether the
 * name is a stand-in and whether a real face is available.
 */
data class TronConsoleCallerName(
        val shownName: String,
        val isStandIn: Boolean,
        val hasRealFace: Boolean,
)
