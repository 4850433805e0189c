package com.example.util

/**
 * Result of a runtime integrity check: debugger, root and Frida flags plus an overall verdict.
 */
data class TamperAuditReport(
    val isSecure: Boolean,
    val isDebuggerAttached: Boolean,
    val isRooted: Boolean,
    val isFridaDetected: Boolean
)
