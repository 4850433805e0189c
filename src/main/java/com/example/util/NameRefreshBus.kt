/*
 * Announces phone numbers whose name may have changed on a shared flow that never blocks the
 * sender. A new collector first receives the last number announced. After that it gets each later
 * announcement, as long as the buffer has not overflowed.
 */
package com.example.util

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * A bus on which a change of the name for a phone number is announced, so that lists drawing
 * names can redraw. Only the number is announced; nothing here reads or keeps a name.
 */
object NameRefreshBus {

    private const val TAG = "NameRefreshBus"

    /**
     * How many announcements beyond the replayed one are buffered before the oldest is dropped.
     */
    private const val EXTRA_BUFFER = 64

    /**
     * replay = 1 hands the latest number to each new subscriber. With DROP_OLDEST, tryEmit never
     * suspends or fails. Once 65 numbers are pending for a slow collector, the oldest is lost.
     */
    private val changes = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = EXTRA_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** The numbers announced through [notifyNameChanged]. */
    val names: SharedFlow<String> = changes.asSharedFlow()

    /**
     * Announce that the name for [phone] may have changed. A blank number is ignored.
     */
    fun notifyNameChanged(phone: String) {
        // Trimming makes " 555 " and "555" announce the same value.
        val number = phone.trim()
        if (number.isEmpty()) return
        try {
            changes.tryEmit(number)
        } catch (t: Throwable) {
            // Announcing is best effort; a failure is logged rather than thrown.
            SafeLog.w(TAG, "The change of a name could not be announced", t)
        }
    }
}
