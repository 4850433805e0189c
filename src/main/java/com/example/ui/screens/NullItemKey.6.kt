/*
 * A key function that returns null for every item.
 */
package com.example.ui.screens

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null // Default key: none
}
