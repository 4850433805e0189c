/*
 * Turns an index into a key by applying key to items[index].
 */
package com.example.ui.screens

private class ItemKeyFunction<Key>(
    private val key: (Any?) -> Key,
    private val items: Array<out Any?>,
) : Function1<Int, Key> {
    override fun invoke(index: Int): Key = key(items[index])
}
