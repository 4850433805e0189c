/*
 * Looks up the tag at an index and returns its content type.
 */
package com.example.ui.components

class TagFilterItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
