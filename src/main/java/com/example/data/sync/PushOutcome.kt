package com.example.data.sync

/** Ids of the queued changes that a push accepted and those it refused. */
data class PushOutcome(
    val accepted: Set<String> = emptySet(),
    val refused: Set<String> = emptySet()
)
