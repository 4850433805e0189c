/*
 * Ignores its argument and always yields null, for any item.
 */
package com.example.ui.components

internal object NullCityItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
