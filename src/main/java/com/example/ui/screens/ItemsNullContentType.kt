/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
