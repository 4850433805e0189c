/*
 * Sizes the windows of call-log rows that observers fetch. A window starts at INITIAL_SIZE, and
 * nextSize doubles it up to a cap. hasMore reports whether a window that came back full may have
 * left rows behind it.
 */
package com.example.data.dao

/**
 * The bounded-window sizing the call-log observers page with, kept in one place so every
 * observer grows its window the same way.
 */
internal object CallLogWindow {

    /** First window any observer opens with. */
    const val INITIAL_SIZE = 60

    /**
     * The most a window is ever allowed to grow to. It bounds the growth of a window, so a
     * window that keeps asking for more rows stops growing instead of doubling without end.
     */
    const val MAX_SIZE = 1_000_000

    /** The window to fetch after [current]: double it, but never below one, and never above [MAX_SIZE]. */
    fun nextSize(current: Int): Int {
        // Sizes of zero or below are treated as 1, so nextSize(0) returns 2.
        val base = current.coerceAtLeast(1)
        // Comparing against MAX_SIZE / 2 before doubling keeps the Int from overflowing. For
        // example, 60 becomes 120, while 600,000 goes straight to 1,000,000.
        return (if (base > MAX_SIZE / 2) MAX_SIZE else base * 2).coerceIn(1, MAX_SIZE)
    }

    /**
     * Whether a window that asked for [windowSize] rows and received [rowsInWindow] might have
     * left rows behind it.
     *
     * A full window is "maybe yes": the next row may simply not have fit. Fewer rows than asked
     * for means the ledger ran dry.
     */
    fun hasMore(rowsInWindow: Int, windowSize: Int): Boolean =
        rowsInWindow >= windowSize.coerceAtLeast(1)
}
