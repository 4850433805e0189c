/*
 * Applies forIndex to the item stored at the given index of itemOf.
 */
package com.example.ui.components

private class CityItemKeyLookupAlt(
    private val forIndex: (Any?) -> Any?,
    private val itemOf: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = forIndex(itemOf[index])
}
