/*
 * Adapts a resolved caller into a no-argument callback that forwards its phone and name to the
 * optional direct-call handler.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity

/**
 * Invokes the direct-call callback for a resolved call candidate.
 */
internal class CandidateCallAction(
    private val onDirectCall: ((String, String) -> Unit)?,
    private val candidate: CallerEntity,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no handler was supplied.
        onDirectCall?.invoke(candidate.phone, candidate.name)
    }
}
