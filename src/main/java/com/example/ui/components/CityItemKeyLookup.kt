/*
 * Turns a per-item function into a per-index one by applying it to itemOf[index].
 */
package com.example.ui.components

private class CityItemKeyLookup(
    private val forIndex: (Any?) -> Any?,
    private val itemOf: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = forIndex(itemOf[index])
}
