/*
 * Turns an index into a key by passing both the index and items[index] to key.
 */
package com.example.ui.screens

private class IndexedItemKey<Key>(private val key: (index: Int, item: Any?) -> Key, private val items: List<Any?>) :
    Function1<Int, Key> {
    override fun invoke(index: Int): Key {
        return key(index, items[index])
    }
}
