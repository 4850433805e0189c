/*
 * Holds the process-wide email and phone visibility in memory, both private by default. Also holds
 * a start flag and an IO coroutine scope that callers share.
 */
package com.example.data.repository

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** In-memory contact visibility state. */
internal object SocialVisibilityMemory {
    /**
     * Starts false, and AtomicBoolean gives an atomic check-and-set across threads.
     */
    val started = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile, so a write from an IO thread is seen by readers on other threads.
     */
    @Volatile
    var email: SocialContactVisibility = SocialContactVisibility.PRIVATE

    @Volatile
    var phone: SocialContactVisibility = SocialContactVisibility.PRIVATE
}
