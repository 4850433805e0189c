/*
 * Ignores its argument, so every item gets the same content type.
 */
package com.example.ui.screens

/** Default content type for list items: every item shares the `null` type. */
private object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
