/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
