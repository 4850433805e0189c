/*
 * Turns a list index into the content type of the item at that index.
 */
package com.example.ui.screens

private class SpamShieldContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
