/*
 * Ignores its argument and returns null on every call.
 */
package com.example.ui.screens

/**
 * Content type for thread rows; every row shares the same null type.
 */
internal object ThreadItemNullContentType : (Any?) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
}
