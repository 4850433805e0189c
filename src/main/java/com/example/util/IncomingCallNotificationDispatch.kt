/*
 * Shows the incoming-call notice at once with the trimmed name, then starts a directory lookup on
 * the IO dispatcher in the caller's scope. If the answer is a new, non-empty name, it is passed to
 * the fill-in callback. The notice callback runs synchronously before the lookup is launched, so
 * the two callbacks always run in that order, and the second runs only after the directory call
 * returns.
 */
package com.example.util

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Sequences the two steps of an incoming-call notice. First the ring notice goes UP with the name the call
 * arrived with. Then the same notice is FILLED IN with the caller's name once the shared directory answers.
 *
 * Two consequences of the order matter:
 *
 *  - The ring never waits for the directory. The lookup runs in the background after the notice is up.
 *  - A caller who is not in the directory keeps the notice as it was put up. If the lookup fails, answers
 *    nothing, or answers with the string that was already shown (ignoring case), the notice is left untouched.
 *
 * Both side effects are injected as lambdas, so the notification itself and the directory stay behind them.
 * A failure in either side effect is logged and does not propagate.
 *
 * Returns the [Deferred] of the lookup. It yields the name that was filled in, or null if nothing was filled in.
 */
object IncomingCallNotificationDispatch {

    fun putUpThenEnrich(
        nameOnThePhone: String,
        putTheNoticeUp: (callerName: String) -> Unit,
        askTheDirectory: suspend () -> String?,
        fillTheNameIn: (callerName: String) -> Unit,
        background: CoroutineScope,
    ): Deferred<String?> {
        // The notice and the later comparison both use the trimmed form, so " Ann " is shown as
        // "Ann" and a directory answer of "ANN" counts as unchanged.
        val theNameAsTheCallerSentsIt = nameOnThePhone.trim()

        try {
            putTheNoticeUp(theNameAsTheCallerSentsIt)
        } catch (t: Throwable) {
            SafeLog.w(TAG, "The ringing notice could not be put up", t)
        }

        // Cancelling the background scope cancels this lookup, and the Deferred then completes as
        // cancelled instead of yielding null.
        return background.async(Dispatchers.IO) {
            val elsewhere = try {
                askTheDirectory()
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancelled scope stops the coroutine instead of being logged
                // and treated as a missing name.
                throw cancelled
            } catch (t: Throwable) {
                // The lookup is the optional part of this; a failure only means the notice keeps its original name.
                SafeLog.w(TAG, "The shared directory could not be asked for this caller's name", t)
                null
            }?.trim()

            // An empty answer means "not found", and an unchanged string adds nothing. Both leave the notice
            // exactly as it was put up.
            if (elsewhere.isNullOrEmpty()) return@async null
            if (elsewhere.equals(theNameAsTheCallerSentsIt, ignoreCase = true)) return@async null

            try {
                // Runs on an IO dispatcher thread, not on the thread that called putUpThenEnrich.
                fillTheNameIn(elsewhere)
            } catch (t: Throwable) {
                SafeLog.w(TAG, "The name could not be filled into the ringing notice", t)
            }
            // Returned even when fillTheNameIn threw, because that failure is only logged.
            elsewhere
        }
    }

    private const val TAG = "IncomingCallNotificationDispatch"
}
