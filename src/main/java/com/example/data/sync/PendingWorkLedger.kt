package com.example.data.sync

/** Pending work still to be pushed, plus parked work. */
data class PendingWorkLedger(
    val pending: List<PendingWork> = emptyList(),
    val parked: List<PendingWork> = emptyList()
)
