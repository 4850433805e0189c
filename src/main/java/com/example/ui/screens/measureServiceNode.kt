/*
 * Calls measureEndpoint on a target's URL and builds a LiveServerNode with an ANSWERED or NO
 * ANSWER status, its latency and activeRelease.
 */
package com.example.ui.screens

private suspend fun measureServiceNode(target: ServiceTarget, activeRelease: String): LiveServerNode {
    val (healthy, latency) = measureEndpoint(target.url)
    return LiveServerNode(
        target.label,
        target.type,
        if (healthy) "ANSWERED" else "NO ANSWER",
        latency,
        activeRelease,
        target.edge
    )
}
