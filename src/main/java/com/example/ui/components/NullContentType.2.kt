/*
 * Content-type function that maps every value to null, whatever it receives.
 */
package com.example.ui.components

/**
 * Content type provider that always returns null.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
