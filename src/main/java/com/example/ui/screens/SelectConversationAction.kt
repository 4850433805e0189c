/*
 * Selects a conversation by writing the thread's raw address into the shared selected-phone state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectConversationAction(
    private val thread: GroupedMessageThread,
    private val selectedConversationPhone: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedConversationPhone.value = thread.rawAddress
    }
}
