/*
 * Overwrites the message field state with the template text when used as a click callback,
 * discarding anything already typed.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

/** Fill the message field from a template. */
internal class SelectTemplateAction(
    private val template: String,
    private val messageInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() { messageInput.value = template }
}
