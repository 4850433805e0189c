/*
 * A single stateless function instance that ignores its argument and returns null.
 */
package com.example.ui.screens

/** Default content type for list items: none. */
private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
