/*
 * Maps an index to forIndex(itemOf[index]), so callers can work by position.
 */
package com.example.ui.components

private class CityItemTypeLookupAlt(
    private val forIndex: (Any?) -> Any?,
    private val itemOf: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = forIndex(itemOf[index])
}
