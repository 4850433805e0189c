/*
 * Turns a (Boolean, String) callback into the resumption of a suspended coroutine, passing on only
 * the Boolean.
 */
package com.example.util

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting caller with the reported result, only while it is still active.
 */
private class ExchangeProofCallback(
    private val continuation: CancellableContinuation<Boolean>
) : (Boolean, String) -> Unit {
    /**
     * The key is ignored, and the isActive check stops a resume after cancellation or an earlier
     * resume.
     */
    override fun invoke(wrote: Boolean, key: String) {
        if (continuation.isActive) continuation.resume(wrote)
    }
}
