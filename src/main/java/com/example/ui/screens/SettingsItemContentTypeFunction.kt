/*
 * Turns an item content-type function into an index one by applying it to items[index].
 */
package com.example.ui.screens

private class SettingsItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
