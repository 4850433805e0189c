/*
 * Key selector that ignores its item and always returns null.
 */
package com.example.ui.screens

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
