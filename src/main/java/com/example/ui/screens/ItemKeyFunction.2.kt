/*
 * Looks up items[index] and casts it to T without a runtime check before calling the key function;
 * an out-of-range index throws.
 */
package com.example.ui.screens

/**
 * Converts an indexed item-key function (`(Int, T) -> R`) into the `(Int) -> Any` shape the
 * Dialer's lazy lists expect: the key for the item at [index], looked up from the backing [items] list.
 */
internal class ItemKeyFunction<T, R : Any>(
    private val key: (index: Int, item: T) -> R,
    private val items: List<Any?>,
) : (Int) -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int): Any = key(index, items[index] as T)
}
