/*
 * Wraps one chat message's call action as a no-argument callback that forwards the phone and
 * display name to the optional direct-call handler.
 */
package com.example.ui.components

/**
 * Invokes the direct-call callback with the message's call action, falling back to the phone as the name.
 */
internal class DirectCallAction(
    private val onDirectCall: ((String, String) -> Unit)?,
    private val msg: VenomChatMessage,
) : () -> Unit {
    override fun invoke() {
        // A null name falls back to the phone, and a null handler makes this a no-op, as does a
        // message that carries no call action.
        val phone = msg.callActionPhone ?: return
        onDirectCall?.invoke(phone, msg.callActionName ?: phone)
    }
}
