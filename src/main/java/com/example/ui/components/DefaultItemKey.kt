/*
 * Usable as a ready-made function value for any per-item lambda parameter.
 */
package com.example.ui.components

// Default per-item value for lazy list items: always null.
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
