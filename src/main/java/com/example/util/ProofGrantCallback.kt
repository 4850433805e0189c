/*
 * Turns a device session grant into the result of a suspended proof request, resuming the waiting
 * coroutine exactly once with a proof or with null.
 */
package com.example.util

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ProofGrantCallback(
    private val continuation: CancellableContinuation<SessionAuthManager.DeviceSessionProof?>,
) : (SessionAuthManager.DeviceSessionGrant) -> Unit {
    override fun invoke(grant: SessionAuthManager.DeviceSessionGrant) {
        // Returns early once the continuation is no longer active, such as after cancellation, so
        // late grants are ignored.
        if (!continuation.isActive) return
        // A blank verification token yields null rather than a proof.
        if (grant.verificationToken.isBlank()) {
            continuation.resume(null)
            return
        }
        continuation.resume(
            SessionAuthManager.DeviceSessionProof(
                knownAccount = grant.knownAccount,
                verificationToken = grant.verificationToken,
                email = grant.accountEmail.trim(),
            ),
        )
    }
}
