/*
 * Key function that discards its argument and always yields null.
 */
package com.example.ui.components

internal object DefaultItemKeyAlt : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
