package com.example.data.sync

/**
 * Sends pending work to the cloud and reports the outcome.
 */
interface CloudPusher {
    /**
     * Pushes [work] to the cloud and returns the resulting [PushOutcome].
     */
    suspend fun push(work: List<PendingWork>): PushOutcome
}
