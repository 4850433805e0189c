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

/**
 * A shared message that reports a failure stays until it is tapped away, as the app's other
 * failure notices do; every other message gets the standard lifetime.
 */
internal fun importanceForSharedMessage(message: String): com.example.ui.components.PopupImportance {
    val lower = message.lowercase()
    val failed = message.startsWith("⚠") || listOf("error", "failed", "could not", "couldn't").any { it in lower }
    return if (failed) com.example.ui.components.PopupImportance.CRITICAL
    else com.example.ui.components.PopupPolicy.DEFAULT_IMPORTANCE
}
