/*
 * Records which parent phone the staff directory was last fetched for, and when, so repeat fetches
 * can be skipped.
 */
package com.example.ui.screens

class StaffDirectoryCache {
    /**
     * Zero means never fetched, which keeps isFresh false until markFetched runs.
     */
    private var fetchedAtMs: Long = 0L
    private var fetchedForPhone: String = ""

    // Fresh only for the same parent phone and within one minute of the last fetch.
    fun isFresh(parentPhone: String): Boolean =
        fetchedForPhone == parentPhone && fetchedAtMs > 0L &&
            System.currentTimeMillis() - fetchedAtMs < 60_000L

    fun markFetched(parentPhone: String) {
        fetchedForPhone = parentPhone
        fetchedAtMs = System.currentTimeMillis()
    }
}
