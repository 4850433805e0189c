/*
 * Maps an index to key(items[index]); out-of-range indexes throw.
 */
package com.example.ui.components

class VaultItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
