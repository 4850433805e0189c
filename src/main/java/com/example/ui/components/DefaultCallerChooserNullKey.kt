/*
 * Function object that returns a null key for any item.
 */
package com.example.ui.components

object DefaultCallerChooserNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
