/*
 * Adapts an item-based function to take an index, reading itemOf[index] first.
 */
package com.example.ui.components

private class CityItemTypeLookup(
    private val forIndex: (Any?) -> Any?,
    private val itemOf: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = forIndex(itemOf[index])
}
