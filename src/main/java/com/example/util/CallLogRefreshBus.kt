/*
 * Broadcasts "call history changed" events as a stream of increasing tick numbers. Any writer
 * calls notifyChanged, and collectors of ticks reload their snapshots on each emission.
 */
package com.example.util

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A nudge to the UI: "the call history just changed". Writers of
 * [com.example.data.model.CallLogEntity] fire it so screens that keep their own in-memory
 * snapshot of the call history know to reload.
 *
 * The [Long] payload is a monotonically increasing tick — collectors care about the
 * *event*, not the value, and a repeated value never hides a new event.
 */
object CallLogRefreshBus {
    /**
     * An atomic increment gives every call from any thread a distinct, larger tick.
     */
    private val counter = AtomicLong(0L)

    // A small replay + drop-oldest: a collector that is not yet subscribed still catches the
    // most recent nudge, and a producer is never blocked by a slow or absent collector.
    private val _ticks = MutableSharedFlow<Long>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Collectors get a read-only view, so notifyChanged is the only way to emit.
     */
    val ticks: SharedFlow<Long> = _ticks.asSharedFlow()

    /**
     * Announce that the call history changed. Safe to call from any thread — emission never
     * suspends.
     */
    fun notifyChanged() {
        try {
            // With a drop-oldest buffer, tryEmit has room to accept the value, and when the buffer
            // is full the oldest pending tick is discarded instead.
            _ticks.tryEmit(counter.incrementAndGet())
        } catch (e: Throwable) {
            // Announcing is best-effort; a failure is only logged.
            SafeLog.w("CallLogRefreshBus", "The change to the call history could not be announced")
        }
    }
}
