/*
 * Adapts an item-to-key lambda to index-based lookup through items[index].
 */
package com.example.ui.components

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
