/*
 * Maps an index to contentType(items[index]), which may be null; out-of-range indexes throw.
 */
package com.example.ui.components

class VaultItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
