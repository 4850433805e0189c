/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.ui.components

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
