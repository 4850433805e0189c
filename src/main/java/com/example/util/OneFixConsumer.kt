/*
 * Bridges a callback-style Consumer delivery into a suspended coroutine by handing the delivered
 * fix straight to the waiting continuation.
 */
package com.example.util

import android.location.Location

import java.util.function.Consumer

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * One-fix consumer: resumes the continuation with the delivered fix, but
 * only while it is still active, so a late callback can never resume twice.
 */
private class OneFixConsumer<T>(
    private val continuation: CancellableContinuation<Location?>
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        // A null delivery resumes the caller with null rather than leaving it suspended.
        if (continuation.isActive) continuation.resume(location)
    }
}
