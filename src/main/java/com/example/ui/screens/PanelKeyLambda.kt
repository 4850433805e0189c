/*
 * Maps an index to key(items[index]) for panel entries, which may be null.
 */
package com.example.ui.screens

class PanelKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
