/*
 * shouldRun compares the caller's clock with the last recorded run under a lock, so two concurrent
 * callers cannot both get true.
 */
package com.example.ui.screens

/**
 * Workspace cleanup pacing gate.
 *
 * Lets the duplicate cleanup run at most once per interval per app process.
 * State is process-local: it resets on process death.
 */
internal object WorkspaceCleanupGate {
    /** Re-run duplicate cleanup at most once per interval per process. */
    private const val INTERVAL_MS = 60 * 60 * 1000L

    private var lastRunAtMs = 0L

    /**
     * Returns true when enough time has elapsed since the last gated cleanup
     * and the caller should run it now (the gate then records this run).
     */
    fun shouldRun(nowMs: Long): Boolean = synchronized(this) {
        // With the last run at 1,000 and now at 3,601,000, the gap equals the interval, so the
        // cleanup runs.
        if (nowMs - lastRunAtMs >= INTERVAL_MS) {
            lastRunAtMs = nowMs
            true
        } else {
            false
        }
    }
}
