/*
 * Returns null for every item, giving all items one shared content type.
 */
package com.example.ui.components

// Default content type for list items: none.
object TagFilterItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
