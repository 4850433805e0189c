/*
 * Reports failure with a fixed invalid-phone message, only when a callback is given.
 */
package com.example.util

internal fun reportInvalidPhoneFormat(onResult: ((Boolean, String) -> Unit)?) {
    onResult?.invoke(false, "Invalid phone number format")
}
