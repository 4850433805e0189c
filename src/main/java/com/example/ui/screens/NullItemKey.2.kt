/*
 * Key function that returns null for every item, whatever its value.
 */
package com.example.ui.screens

internal object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
