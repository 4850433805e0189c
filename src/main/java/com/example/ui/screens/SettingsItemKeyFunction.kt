/*
 * Turns an item key function into an index one via items[index].
 */
package com.example.ui.screens

private class SettingsItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
