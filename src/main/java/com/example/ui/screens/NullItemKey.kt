/*
 * Stateless function that returns null for any item, giving every item one shared value.
 */
package com.example.ui.screens

/** Default content type for lazy list items: always null. */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
