/*
 * The verdict of the security gate on paid paths: allowed only without blocking reasons; the
 * environment flags (root, emulator, debuggable build) are reported but never block.
 */
package com.example.util

data class SecurityGateDecision(
    val isPaidPathAllowed: Boolean,
    val blockingReasons: List<String>,
    val environmentFlags: List<String>,
)
