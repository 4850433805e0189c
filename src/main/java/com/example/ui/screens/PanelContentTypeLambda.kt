/*
 * Maps an index to contentType(items[index]) for panel entries; the index must be in range.
 */
package com.example.ui.screens

class PanelContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
