/*
 * Reports failure with the exception's localized message, or a default when that message is null.
 */
package com.example.util

internal fun reportLinkFailure(onResult: ((Boolean, String) -> Unit)?, e: Exception) {
    onResult?.invoke(false, e.localizedMessage ?: "Failed to link phone")
}
