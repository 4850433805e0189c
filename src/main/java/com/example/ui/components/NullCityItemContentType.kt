/*
 * Always yields null, whatever item it is given.
 */
package com.example.ui.components

internal object NullCityItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
