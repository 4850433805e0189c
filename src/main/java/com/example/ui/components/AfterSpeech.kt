/*
 * Pairs a count of utterances still to finish with a callback; @Volatile makes writes visible
 * across threads.
 */
package com.example.ui.components

/**
 * Holds an [action] to run after speech finishes, along with the number of
 * utterances still [remaining].
 */
class AfterSpeech {
    @Volatile var remaining: Int = 0

    @Volatile var action: (() -> Unit)? = null
}
