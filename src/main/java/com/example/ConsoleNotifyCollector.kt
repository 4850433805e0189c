/*
 * Forwards each non-blank string from a flow to TronConsoleNotifier, with importance picked by
 * importanceForSharedMessage.
 */
package com.example

internal class ConsoleNotifyCollector(private val context: android.content.Context) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Blank or whitespace-only messages are dropped without notifying.
        if (value.isNotBlank()) {
            com.example.ui.components.TronConsoleNotifier.notify(
                context = context,
                message = value,
                importance = importanceForSharedMessage(value)
            )
        }
    }
}
