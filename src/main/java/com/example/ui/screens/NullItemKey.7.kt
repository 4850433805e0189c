/*
 * Key function that maps every item to null, whatever it is.
 */
package com.example.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
