/*
 * A key function that returns null for every input value.
 */
package com.example.ui.screens

internal object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
