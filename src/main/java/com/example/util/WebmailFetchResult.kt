/*
 * Holds the outcome of a mailbox fetch: the loaded messages, no connection, or a failure with its
 * reason.
 */
package com.example.util

sealed class WebmailFetchResult {
    data class Loaded(val messages: List<WebmailMessage>) : WebmailFetchResult()
    object NotConnected : WebmailFetchResult()
    data class Failed(val reason: String) : WebmailFetchResult()
}
