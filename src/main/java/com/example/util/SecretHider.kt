/*
 * Describes an error for the log without the secrets its message may carry: a request that failed
 * names its URL, and the food model's URL holds the person's API key. Query values of key-like
 * parameters, bearer tokens and Google API keys are masked.
 */
package com.example.util

object SecretHider {
    private val keyParameter = Regex("(?i)([?&](?:key|api_key|apikey|token|access_token)=)[^&\\s]+")
    private val bearerToken = Regex("(?i)(bearer\\s+)\\S+")
    private val googleApiKey = Regex("AIza[0-9A-Za-z_\\-]{10,}")

    fun hide(text: String): String =
        text.replace(keyParameter, "$1***")
            .replace(bearerToken, "$1***")
            .replace(googleApiKey, "***")

    /** The error's class and its message with every secret masked. */
    fun describe(error: Throwable): String {
        val message = error.message?.let(::hide)
        return if (message.isNullOrBlank()) error.javaClass.simpleName else "${error.javaClass.simpleName}: $message"
    }
}
