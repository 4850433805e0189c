/*
 * A key function that ignores its item and gives every item null.
 */
package com.example.ui.screens

// Default item key for lazy list items: no key.
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
