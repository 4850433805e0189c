/*
 * Stateless singleton function object: passed where an item-to-value lambda is expected, it gives
 * null.
 */
package com.example.ui.screens

// Yields no value for any item.
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
